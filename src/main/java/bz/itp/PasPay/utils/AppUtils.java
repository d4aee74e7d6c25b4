/*
 * Gathers static helpers for checking card and mobile numbers, turning Persian and Arabic
 * characters and digits into standard ones, and testing an interval stored in the "OfflineData"
 * preferences. It also formats amounts, card numbers, clock times and Solar Hijri dates. Date
 * strings come from the inner JalaliDate class, which converts a Gregorian date by its day of the
 * year in the device's default time zone. Several helpers catch their own exceptions and return
 * false, an empty string or 0 instead of throwing.
 */
package bz.itp.PasPay.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Time;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
    /**
     * Luhn-style check on 16 characters: digits at even indexes 0 to 14 are doubled and the two
     * digits of each product summed, and digits at odd indexes are added as they are. The result
     * (10 - sum % 10) % 10 must equal the character at index 15. "4111111111111111" sums 8 + 7×2 +
     * 7 = 29, giving 1, a match; shorter or non-digit input returns false via the catch.
     */
    public static boolean isValidChecksum(String cardNo) {
        try {
            String computedChecksum = "";
            int sumResult = 0;
            String checkNumber = cardNo.substring(15, 16);
            String mainCardNo = cardNo.substring(0, 15);
            for (int i = 0; i <= cardNo.length() - 2; i++) {
                int currentNumber;
                if (i % 2 == 0) {
                    int tempNumber = Integer.parseInt(cardNo.substring(i, i + 1)) * 2;
                    sumResult += tempNumber % 10;
                    currentNumber = tempNumber / 10;
                } else {
                    currentNumber = Integer.parseInt(cardNo.substring(i, i + 1));
                }
                sumResult += currentNumber;
                computedChecksum = String.valueOf((10 - (sumResult % 10)) % 10);
            }

            if (checkNumber.equalsIgnoreCase(computedChecksum)) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * True only for exactly 11 characters starting with "09"; other lengths and null end in the
     * catch as false.
     */
    public static boolean isMobileNumber(String mobileNo) {
        try {
            if (mobileNo.length() != 11) {
                throw new Exception("شماره تلفن را صحیح وارد کنید .");
            }
            return mobileNo.substring(0, 2).equalsIgnoreCase("09");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces Arabic kaf and yeh (U+0643, U+064A) with their Persian forms and Persian digits
     * U+06F0 to U+06F9 with ASCII; Arabic-Indic digits U+0660 to U+0669 stay, unlike in
     * toLatinDigits.
     */
    public static String normalizePersianText(String input) {
        String persianNumberText;
        input = input.replace("\u0643", "\u06a9").replace("\u064a", "\u06cc");
        String[] persianNumbers = new String[]{"\u06f0", "\u06f1", "\u06f2", "\u06f3", "\u06f4", "\u06f5", "\u06f6", "\u06f7", "\u06f8", "\u06f9"};
        persianNumberText = input.replace(persianNumbers[0], "0");
        persianNumberText = persianNumberText.replace(persianNumbers[1], "1");
        persianNumberText = persianNumberText.replace(persianNumbers[2], "2");
        persianNumberText = persianNumberText.replace(persianNumbers[3], "3");
        persianNumberText = persianNumberText.replace(persianNumbers[4], "4");
        persianNumberText = persianNumberText.replace(persianNumbers[5], "5");
        persianNumberText = persianNumberText.replace(persianNumbers[6], "6");
        persianNumberText = persianNumberText.replace(persianNumbers[7], "7");
        persianNumberText = persianNumberText.replace(persianNumbers[8], "8");
        persianNumberText = persianNumberText.replace(persianNumbers[9], "9");
        return persianNumberText;
    }

    /**
     * The year is unpadded while month and day are padded to two digits; the inner JalaliDate
     * needs an AppUtils instance to be created.
     */
    public static String getCurrentJalaliDate() {

        Locale locale = new Locale("en_US");
        JalaliDate temp = new AppUtils().new JalaliDate();
        return temp.year + "/" + String.format(locale, "%02d", temp.month) + "/" + String.format(locale, "%02d", temp.day);
    }

    public static String formatJalaliDate(long timeStamp) {
        Locale locale = new Locale("en_US");
        JalaliDate temp = new AppUtils().new JalaliDate(timeStamp);
        return temp.year + "/" + String.format(locale, "%02d", temp.month) + "/" + String.format(locale, "%02d", temp.day);
    }

    /**
     * Hours and minutes in 24-hour form, both padded, in the default time zone, e.g. "09:05".
     */
    public static String formatTime(long timeStamp) {
        Locale locale = new Locale("en_US");
        Date temp = new Date(timeStamp);
        return String.format(locale, "%02d", temp.getHours()) + ":" + String.format(locale, "%02d", temp.getMinutes());
    }

    public static String formatDateTime(long timeStamp) {
        return formatJalaliDate(timeStamp) + " " + formatTime(timeStamp);
    }


    /**
     * Treats "timeDifference" as epoch milliseconds and expires once more seconds than
     * "executeInterval" (default 60) have passed: 1000000 stored and 1061000 now gives 61 > 60. A
     * missing timestamp reads as 0 and expires; an unparsable interval keeps 60, and an unparsable
     * timestamp returns true.
     */
    public static boolean isIntervalExpired(Context context) {
        try {
            long currentTime = System.currentTimeMillis();
            SharedPreferences prefs = context.getSharedPreferences("OfflineData", 0);
            long lastStopTime = Long.valueOf(prefs.getString("timeDifference", "0"));
            long result = (currentTime - lastStopTime) / 1000;
            int executionInterval = 60;
            try {
                executionInterval = Integer.valueOf(prefs.getString("executeInterval", "60"));
            } catch (Exception ignored) {
            }
            return result > ((long) executionInterval);
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * No padding, so 9:05:07 gives "957" and the length runs from 3 to 6 characters.
     */
    public static String getTimeStamp() {
        Time time = new Time(System.currentTimeMillis());
        int hour = time.getHours();
        int minute = time.getMinutes();
        int seconds = time.getSeconds();
        return String.valueOf(hour) + String.valueOf(minute) + String.valueOf(seconds);
    }

    /**
     * The hour is unpadded: 9:05:07 gives "9:05", or "9:05:07" with seconds.
     */
    public static String getCurrentTime(boolean withSeconds) {
        Time time = new Time(System.currentTimeMillis());
        int hour = time.getHours();
        int minute = time.getMinutes();
        String result = String.valueOf(hour) + ":" + String.format(Locale.US, "%02d", minute);
        if (withSeconds) {
            result += ":" + String.format(Locale.US, "%02d", time.getSeconds());
        }
        return result;
    }


    /**
     * Behaves like BaseActivity.padLeft.
     */
    public static String padLeft(String inputString, int length, char replace) {
        inputString = String.format(new StringBuilder().append("%1$").append(length).append("s").toString(), new Object[]{inputString}).replace(' ', replace);
        return inputString;
    }

    // Converts Arabic-Indic and Extended Arabic-Indic (Persian) digits to ASCII digits
    public static String toLatinDigits(String persianStr) {
        char[] c = new char[persianStr.length()];
        for (int i = 0; i < persianStr.length(); i++) {
            char ch = persianStr.charAt(i);
            if (ch >= '\u0660' && ch <= '\u0669') {
                // 1584 (0x630) moves U+0660 to U+0669 onto '0' to '9' (0x30 to 0x39); 1728 does
                // the same for U+06F0 to U+06F9, so U+06F5 (1781) becomes 53, '5'.
                ch = (char) (ch - 1584);
            } else if (ch >= '\u06f0' && ch <= '\u06f9') {
                ch = (char) (ch - 1728);
            }
            c[i] = ch;
        }
        return new String(c);
    }

    /**
     * Maps seven symbol characters back to ASCII punctuation; null input is caught and gives the
     * text "null".
     */
    public static String restoreSymbols(String input){
        try {
            return input
                    .replace("\u263a", "&")
                    .replace("\u263b", "(")
                    .replace("\u2665", ")")
                    .replace("\u2666", "<")
                    .replace("\u2663", ">")
                    .replace("\u2660", "!")
                    .replace("\u25d8", "#");

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "null";
    }

    private static char[] reverseChars(String input) {
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length / 2; i++) {
            char temp = chars[i];
            chars[i] = chars[chars.length - i - 1];
            chars[chars.length - i - 1] = temp;
        }
        return chars;

    }

    /**
     * "1234567812345678" becomes "1234-5678-1234-5678"; null input is caught and gives an empty
     * string.
     */
    public static String formatCardNumber(String cardNumber){
        String output = "";
        try {
            for (int i = 0; i < cardNumber.length(); i++) {
                if (i % 4 == 0 && i!=0) {
                    output += "-" + cardNumber.toCharArray()[i];
                } else { output += cardNumber.toCharArray()[i]; }
                }
        } catch (Exception ex) { ex.printStackTrace(); }
        return output;
        }

    /**
     * Groups from the right by working on reversed text: "1234567" becomes "7654321", then
     * "765,432,1", then "1,234,567". Every character counts toward a group, so digits only are
     * expected.
     */
    public static String addThousandSeparators(String amount) {
        char[] reversedChars = reverseChars(amount);
        String newReversedString = "";
        for (int i = 0; i < reversedChars.length; i++) {
            char ch = reversedChars[i];
            if (i % 3 == 0 && i != 0) {
                newReversedString += ",";
            }
            newReversedString += String.valueOf(ch);
        }
        char[] originalChars = reverseChars(newReversedString);
        return String.valueOf(originalChars);
    }


    /**
     * " 1,234 " gives 1234 and other unparsable text gives 0; null throws, since only
     * NumberFormatException is caught.
     */
    public static long parseLongSafe(String input) {
        try {
            input = input.trim();
            input = input.replace(",", "");
            return Long.parseLong(input);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * Holds a Solar Hijri date computed from a Gregorian one; months 1 to 6 are counted as 31 days
     * and later ones as 30.
     */
    private class JalaliDate {
        int day;
        int month;
        int year;

        public JalaliDate() {
            setFromGregorian(new Date());
        }

        public JalaliDate(long timeStamp) {
            Date temp = new Date();
            temp.setTime(timeStamp);
            setFromGregorian(temp);
        }

        private void setFromGregorian(Date date) {
            int year = date.getYear() + 1900;
            int month = date.getMonth() + 1;
            int day = date.getDate();
            int dayOfWeek = date.getDay();
            // Days before each month in a common and a leap year; any year divisible by 4 counts
            // as leap.
            int[] iDaysInMonth = new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
            int[] iDaysInLeapMonth = new int[]{0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};
            if (year % 4 != 0) {
                this.day = iDaysInMonth[month - 1] + day;
                // A day of year above 79 is on or after the Persian new year: 1 May 2023 is day
                // 121, minus 79 is 42, which past one 31-day month is month 2, day 11, and the
                // year becomes 2023 - 621 = 1402.
                if (this.day > 79) {
                    this.day -= 79;
                    if (this.day > 186) {
                        this.day -= 186;
                        if (this.day % 30 != 0) {
                            this.month = (this.day / 30) + 7;
                            this.day %= 30;
                        } else {
                            // A multiple of 30 would leave day 0, so the month drops by one and
                            // the day becomes 30; the 31-day branches do the same.
                            this.month = (this.day / 30) + 6;
                            this.day = 30;
                        }
                    } else if (this.day % 31 == 0) {
                        this.month = this.day / 31;
                        this.day = 31;
                    } else {
                        this.month = (this.day / 31) + 1;
                        this.day %= 31;
                    }
                    year -= 621;
                } else {
                    // Earlier days fall in months 10 to 12 of the previous Persian year: 10 days
                    // are added, or 11 after 1996 when the year leaves remainder 1 by 4, so 1
                    // January 2023 becomes month 10, day 11 of 1401.
                    if ((year <= 1996 ? 0 : 1) == 0 || year % 4 != 1) {
                        this.day += 10;
                    } else {
                        this.day += 11;
                    }
                    if (this.day % 30 != 0) {
                        this.month = (this.day / 30) + 10;
                        this.day %= 30;
                    } else {
                        this.month = (this.day / 30) + 9;
                        this.day = 30;
                    }
                    year -= 622;
                }
            } else {
                this.day = iDaysInLeapMonth[month - 1] + day;
                // In leap years the threshold is 80 before 1996 and 79 after, so 20 March 2024 (60
                // + 20 = 80) is day 1 of month 1 of 1403.
                int newYearOffset = year < 1996 ? 80 : 79;
                if (this.day > newYearOffset) {
                    this.day -= newYearOffset;
                    if (this.day > 186) {
                        this.day -= 186;
                        if (this.day % 30 != 0) {
                            this.month = (this.day / 30) + 7;
                            this.day %= 30;
                        } else {
                            this.month = (this.day / 30) + 6;
                            this.day = 30;
                        }
                    } else if (this.day % 31 == 0) {
                        this.month = this.day / 31;
                        this.day = 31;
                    } else {
                        this.month = (this.day / 31) + 1;
                        this.day %= 31;
                    }
                    year -= 621;
                } else {
                    this.day += 10;
                    if (this.day % 30 != 0) {
                        this.month = (this.day / 30) + 10;
                        this.day %= 30;
                    } else {
                        this.month = (this.day / 30) + 9;
                        this.day = 30;
                    }
                    year -= 622;
                }
            }
            this.year = year;
        }
    }
}
