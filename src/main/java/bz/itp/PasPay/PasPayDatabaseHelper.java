/*
 * Creates and serves the app's local SQLite database. onCreate builds every table named by the
 * TBL_I_ constants, using generic column names f0, f1 and so on. Most public methods map one kind
 * of model object (factors, the stored user, acceptors, regions, cities, transactions, cards,
 * payment requests, chats, banks, terminals, shebas, transaction reports) to and from those
 * columns. Each method opens the database itself, and many close it before returning, so callers
 * pass plain objects and never hold a handle. Several text fields go through
 * RequestEncoder.encryptAes on write and decryptAes on read; lookups on those columns encrypt the
 * search value first and compare ciphertexts. Most errors are caught, logged and turned into
 * false, null, 0 or an empty list rather than thrown.
 */
package bz.itp.PasPay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import bz.itp.PasPay.classes.CardDetails;
import bz.itp.PasPay.classes.Chat;
import bz.itp.PasPay.classes.Factor;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.TransactionRequest;
import bz.itp.PasPay.classes.responses.ServerResponse;
import bz.itp.PasPay.classes.session.CustomerDetails;
import bz.itp.PasPay.classes.constants.Constants;
import bz.itp.PasPay.classes.customObject.Bank;
import bz.itp.PasPay.classes.customObject.PaymentRequest;
import bz.itp.PasPay.classes.customObject.Sheba;
import bz.itp.PasPay.classes.customObject.SpinnerItem;
import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay.classes.model.ActiveState;
import bz.itp.PasPay.ui.main.submenu.factor.FactorListActivity;
import bz.itp.PasPay.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Database helper for the application's local SQLite database.
 */
public class PasPayDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to every RequestEncoder encrypt and decrypt call in this class. It is set once in the
     * constructor and never reassigned.
     */
    private Context context;

    // ------------- tables
    static public final String TBL_I_TRANSACTION = "tbl_trans";
    /**
     * These strings are the physical table names used by every query and by dropAllTables.
     * onCreate uses CREATE TABLE IF NOT EXISTS, so renaming a constant makes existing installs get
     * a new empty table under the new name while the old rows stay in the old one.
     */
    static public final String TBL_I_CONTACT = "tbl_cntcts";
    static public final String TBL_I_ACCEPTOR = "tbl_acceptor";
    static public final String TBL_I_CITY = "tbl_city";
    static public final String TBL_I_TRANSREPORT = "tbl_TrnReport";
    static public final String TBL_I_DEFAULT_USER = "tbl_us";
    static public final String TBL_I_PAYMENT_REQUEST = "tbl_pmt";
    static public final String TBL_I_SERVICE = "tbl_pass";
    static public final String TBL_I_CREDIT_CARD = "tbl_CreditCard";
    static public final String TBL_I_ACCGROUP = "tbl_acceptorGroup";
    static public final String TBL_I_REGION = "tbl_region";
    static public final String TBL_I_CHATCONTACT = "tbl_ChatContact";
    static public final String TBL_I_CHAT = "tbl_Chats";
    static public final String TBL_I_CHATSITUATION = "tbl_ChatSituation";
    static public final String TBL_I_FACTOR = "tblFcr";
    static public final String TBL_I_BANK = "tblbank";
    static public final String TBL_I_SHEBA = "tblSb";
    /**
     * Terminal rows are saved one at a time through addTerminal. The table is keyed by an
     * auto-increment f0 and looked up by terminal code plus customer code.
     */
    static public final String TBL_I_TERMINAL = "tblAsTr";
    /**
     * This is a different table from TBL_I_ACCEPTOR. It holds records saved one by one through
     * saveAcceptor, stored unencrypted. TBL_I_ACCEPTOR holds the list that replaceAcceptors
     * rewrites wholesale, with encrypted amount and trace fields.
     */
    static public final String TBL_I_ACCPTR = "tblAsAc";


    // ------------- general constant
    private static final String DATABASE_NAME = "pbc_mob.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file. When it
     * is higher, onUpgrade runs on the next open. See onUpgrade for which tables that actually
     * resets.
     */
    private static final int DATABASE_VERSION = 102;

    /**
     * Only records the file name and version. SQLiteOpenHelper opens or creates the file lazily on
     * the first getReadableDatabase or getWritableDatabase call, and that is when onCreate or
     * onUpgrade runs.
     */
    public PasPayDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs on a fresh database and is also called again by onUpgrade and dropAllTables. Every
     * statement here is CREATE TABLE IF NOT EXISTS, so re-running it only adds tables that are
     * missing and leaves existing tables, their columns and their rows untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Factor rows. f0 is a plain INTEGER with no key constraint because insertFactorItems
        // writes each factor's own id into it. f4 and f6 hold the sender and receiver ids that
        // getFactorItems filters on, and f12 holds the factor id that getLastFactorItem sorts by.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_FACTOR + "( "
                + "f0 INTEGER ,"
                + "f1 TEXT, "
                + "f2 TEXT, "
                + "f3 TEXT, "
                + "f4 TEXT, "
                + "f5 TEXT, "
                + "f6 TEXT, "
                + "f7 TEXT, "
                + "f8 TEXT, "
                + "f9 INTEGER, "
                + "f10 INTEGER, "
                + "f11 TEXT, "
                + "f12 INTEGER, "
                + "f13 TEXT "
                + " " +
                " )");


        // Stored user rows. f1 holds the encrypted bank name that loadUserId matches on, and f3
        // holds the ActiveState value that loadUser filters on. f4 to f7 and f10 hold encrypted
        // personal fields, and f0 is the row id that CustomerDetails carries in totalCount.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_DEFAULT_USER + "( "
                + "f0 INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "f1 TEXT, "
                + "f2 TEXT, "
                + "f3 INTEGER, "
                + "f4 TEXT, "
                + "f5 TEXT, "
                + "f6 TEXT, "
                + "f7 TEXT, "
                + "f8 INTEGER, "
                + "f9 INTEGER, "
                + "f10 TEXT "
                + " )");

        // f0 is the id that insertPaymentRequest writes back to the PaymentRequest.
        // updatePaymentRequest and getPaymentRequest use it as the key. f2 holds the payer account
        // in encrypted form.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_PAYMENT_REQUEST + "( " +
                "f0 INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 INTEGER, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT, " +
                "f7 TEXT, " +
                "f8 TEXT, " +
                "f9 TEXT, " +
                "f10 TEXT, " +
                "f11 TEXT " +
                " )");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_SERVICE + "( " +
                "f0 INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT, " +
                "f7 TEXT, " +
                "f8 TEXT, " +
                "f9 TEXT " +
                " )");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_CONTACT + "( " +
                "f0 INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT " +
                " )");

        // Transaction reports. f5 is the receipt text that loadTrnReportId treats as the duplicate
        // key, and f9 and f14 are the token and bank name that both report queries filter on. f15
        // is a viewed flag: insertTrnReport writes 0 and markReportViewed sets it to 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_TRANSREPORT + "( " +
                "f0 INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT, " +
                "f7 TEXT, " +
                "f8 TEXT, " +
                "f9 TEXT, " +
                "f10 TEXT, " +
                "f11 TEXT, " +
                "f12 TEXT, " +
                "f13 TEXT, " +
                "f14 TEXT, " +
                "f15 INTEGER " +
                " )");
        // Note the extra column f00 between the key and f1; both getAllTransactions and
        // insertTransactions map it to the sender name. f1 to f3 are stored encrypted, and f8
        // holds the reference number that hasTransaction looks up.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_TRANSACTION + "( " +
                "f0 INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "f00 TEXT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT, " +
                "f7 TEXT, " +
                "f8 TEXT, " +
                "f9 TEXT, " +
                "f10 TEXT, " +
                "f11 TEXT, " +
                "f12 TEXT, " +
                "f13 TEXT, " +
                "f14 TEXT " +
                " )");
        // Bulk acceptor list. f3 and f4 are stored encrypted, and f8 is compared with 1 to select
        // active rows. f9 has INTEGER affinity, so the bound amount strings in searchAcceptors
        // compare as numbers. f13 receives a Java boolean, which SQLite keeps as 1 or 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_ACCEPTOR + "( " +
                "f0 INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT, " +
                "f7 TEXT, " +
                "f8 TEXT, " +
                "f9 INTEGER, " +
                "f10 TEXT, " +
                "f11 TEXT, " +
                "f12 TEXT, " +
                "f13 BOOLEAN " +
                " )");
        // Region rows: f0 is the region code and f1 the display name. The table has no key, so
        // replaceRegions empties it before refilling.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_REGION + "( " +
                "f0 TEXT, " +
                "f1 TEXT" +
                " )");
        // City rows carry their region code in f0, the city code in f1 and the name in f2.
        // getCities filters on f0 and getCityName on f1.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_CITY + "( " +
                "f0 TEXT, " +
                "f1 TEXT, " +
                "f2 TEXT" +
                " )");
        // Acceptor group code and name pairs, rewritten wholesale by replaceAcceptorGroups.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_ACCGROUP + "( " +
                "f0 TEXT, " +
                "f1 TEXT" +
                " )");
        // Card rows. f2 to f5 hold encrypted PAN, CVV2, expiry and bank name. f6 is set to 1 by
        // insertCreditCard and is the filter used by getCreditCards.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_CREDIT_CARD + "( " +
                "f0 TEXT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT, " +
                "f7 TEXT" +
                " )");
        // Chat contact rows, rewritten wholesale by replaceChatContacts. f3 and f4 hold encrypted
        // branch and bank codes.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_CHATCONTACT + "( " +
                "f0 TEXT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT ," +
                "f7 TEXT ," +
                "f8 TEXT ," +
                "f9 TEXT ," +
                "f10 TEXT ," +
                "f11 TEXT, " +
                "f12 TEXT" +
                " )");
        // Chat messages. f0 is the message id stored as TEXT, so getChats and markChatsRead cast
        // it to INTEGER to order and compare numerically. f1 is the conversation's master id and
        // f4 the seen flag.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_CHAT + "( " +
                "f0 TEXT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT" +
                " )");
        // One row per master id: replaceChatSituation deletes before it inserts. f1 is the master
        // id and f2 the id of the last stored message.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_CHATSITUATION + "( " +
                "f0 TEXT, " +
                "f1 TEXT, " +
                "f2 TEXT" +
                " )");
        // Rows saved through saveAcceptor. f1 is the bank name and f8 the date-time; the pair
        // forms the duplicate key, and f8 alone is the filter for getAcceptors and countAcceptors.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_ACCPTR + "( " +
                "f0 INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT, " +
                "f7 TEXT, " +
                "f8 TEXT, " +
                "f9 TEXT" +
                " )");
        // Terminal rows. f1 is the terminal code, f2 the acceptor code and f8 the customer code;
        // countTerminals and getTerminals filter on f8.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_TERMINAL + "( " +
                "f0 INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT, " +
                "f7 TEXT, " +
                "f8 TEXT, " +
                "f9 TEXT" +
                " )");
        // Sheba rows. The duplicate key is f1 (sheba), f6 (customer code) and f3 (terminal code),
        // and getShebas filters on f6 alone.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_SHEBA + "( " +
                "f0 INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "f1 TEXT, " +
                "f2 TEXT, " +
                "f3 TEXT, " +
                "f4 TEXT, " +
                "f5 TEXT, " +
                "f6 TEXT, " +
                "f7 TEXT" +
                " )");
        // Bank code and name pairs, rewritten wholesale by replaceBanks.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TBL_I_BANK + "( " +
                "f0 TEXT, " +
                "f1 TEXT" +
                " )");
    }

    /**
     * Drops only the transaction table and then calls onCreate, which recreates that table with
     * the current column list. Every other table keeps its existing columns and rows, because
     * onCreate skips tables that already exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than
        // DATABASE_VERSION, so this test holds on every call it makes.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE " + TBL_I_TRANSACTION);
        }

        // Recreates the dropped table. Without this call the transaction table would be missing
        // until dropAllTables runs.
        this.onCreate(db);
    }


    /////////////////////////////////////////////////////////////////////////////
    /// find factors
    /////////////////////////////////////////////////////////////////////////////

    public List<Factor> getFactorItems(String kind, FactorListActivity factorListActivity) {
        // Returns the factors where the activity's customer is the sender when kind is "1" (column
        // f4), or the receiver for any other kind (column f6). For kind "1" and customer id 42, it
        // runs SELECT … WHERE f4 = '42'. An empty list comes back both when nothing matches and on
        // any error, including a null kind.
        String selectQUeryBuilder = "";
        List<Factor> response = new ArrayList<Factor>();
        Factor factor;

        try {
            SQLiteDatabase database = this.getReadableDatabase();
            if (kind.equalsIgnoreCase("1")) {
                selectQUeryBuilder = "SELECT * FROM " + TBL_I_FACTOR + " WHERE " +
                        "f4 = ?";    // sender
            } else {
                selectQUeryBuilder = "SELECT * FROM " + TBL_I_FACTOR + " WHERE " +
                        "f6 = ?"; // receiver
            }

            // The customer id is bound as text through String.valueOf, so it must match the stored
            // sender or receiver string exactly.
            Cursor cursor = database.rawQuery(selectQUeryBuilder,
                    new String[]{String.valueOf(factorListActivity.getCustomerId())});
            // The do-while reads the current row before advancing, so it may only start after
            // moveToFirst has succeeded.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        factor = new Factor();
                        factor.setId(cursor.getString(cursor.getColumnIndex("f0")));
                        factor.setCode(cursor.getString(cursor.getColumnIndex("f1")));
                        factor.setDate(cursor.getString(cursor.getColumnIndex("f2")));
                        factor.setTitle(cursor.getString(cursor.getColumnIndex("f3")));

                        factor.setSender(cursor.getString(cursor.getColumnIndex("f4")));
                        factor.setSubject(cursor.getString(cursor.getColumnIndex("f5")));
                        factor.setReceiver(cursor.getString(cursor.getColumnIndex("f6")));

                        factor.setAmount(cursor.getString(cursor.getColumnIndex("f7")));
                        factor.setNumber(cursor.getString(cursor.getColumnIndex("f11")));
                        factor.setFinalAmount(cursor.getString(cursor.getColumnIndex("f8")));

                        factor.setFactorId(cursor.getString(cursor.getColumnIndex("f12")));
                        factor.setFactorType(cursor.getString(cursor.getColumnIndex("f13")));

                        // The accept and pay states are read from the INTEGER columns f9 and f10
                        // as shorts.
                        factor.setAcceptState(cursor.getShort(cursor.getColumnIndex("f9")));
                        factor.setPayState(cursor.getShort(cursor.getColumnIndex("f10")));

                        response.add(factor);

                    } while (cursor.moveToNext());
                }
            }
            // The cursor is closed before the database so its window is released while the
            // connection is still open.
            cursor.close();
            database.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getFactorListItem, error is ===>>> " + ex.toString());
            ex.printStackTrace();
        }

        return response;
    }

    public Factor getLastFactorItem() {
        // Picks the single row with the largest f12. Because f12 has INTEGER affinity, numeric
        // factor ids sort by value: 10 comes after 9. Returns null when the table is empty or the
        // query fails.
        String selectQUeryBuilder = "";
        Factor factor = null;

        try {
            SQLiteDatabase database = this.getReadableDatabase();

            selectQUeryBuilder = "SELECT * FROM " + TBL_I_FACTOR + " ORDER BY f12 DESC LIMIT 1";

            Cursor cursor = database.rawQuery(selectQUeryBuilder, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // With LIMIT 1 this loop body runs at most once, so factor ends up as that one
                    // row.
                    do {
                        factor = new Factor();
                        factor.setId(cursor.getString(cursor.getColumnIndex("f0")));
                        factor.setCode(cursor.getString(cursor.getColumnIndex("f1")));
                        factor.setDate(cursor.getString(cursor.getColumnIndex("f2")));
                        factor.setTitle(cursor.getString(cursor.getColumnIndex("f3")));

                        factor.setSender(cursor.getString(cursor.getColumnIndex("f4")));
                        factor.setSubject(cursor.getString(cursor.getColumnIndex("f5")));
                        factor.setReceiver(cursor.getString(cursor.getColumnIndex("f6")));

                        factor.setAmount(cursor.getString(cursor.getColumnIndex("f7")));
                        factor.setNumber(cursor.getString(cursor.getColumnIndex("f11")));
                        factor.setFinalAmount(cursor.getString(cursor.getColumnIndex("f8")));

                        factor.setFactorId(cursor.getString(cursor.getColumnIndex("f12")));
                        factor.setFactorType(cursor.getString(cursor.getColumnIndex("f13")));

                        factor.setAcceptState(cursor.getShort(cursor.getColumnIndex("f9")));
                        factor.setPayState(cursor.getShort(cursor.getColumnIndex("f10")));

                    } while (cursor.moveToNext());
                }
            }
            database.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getFactorListItem, error is ===>>> " + ex.toString());
            ex.printStackTrace();
        }
        if (factor != null) {
            return factor;
        } else {
            return null;
        }
    }

    public boolean insertFactorItems(List<Factor> factorList) {
        // Inserts the factors in list order. The first insert that returns -1 stops the loop and
        // returns false, and rows already inserted stay, since no transaction wraps the loop. f0
        // has no unique constraint, so a factor that is already stored is added a second time
        // rather than rejected.
        SQLiteDatabase db;
        ContentValues contentValues = new ContentValues();
        try {
            db = this.getWritableDatabase();

            // One ContentValues is reused for the whole list; every key is overwritten on each
            // pass, so no value carries over from the previous factor.
            for (Factor fl : factorList) {
                contentValues.put("f0", fl.getId());
                contentValues.put("f1", fl.getCode());
                contentValues.put("f2", fl.getDate());
                contentValues.put("f3", fl.getTitle());
                contentValues.put("f4", fl.getSender());
                contentValues.put("f5", fl.getSubject());
                contentValues.put("f6", fl.getReceiver());
                contentValues.put("f7", fl.getAmount());
                contentValues.put("f8", fl.getFinalAmount());
                contentValues.put("f9", fl.getAcceptState());
                contentValues.put("f10", fl.getPayState());
                contentValues.put("f11", fl.getNumber());
                contentValues.put("f12", fl.getFactorId());
                contentValues.put("f13", fl.getFactorType());
                long result = db.insert(TBL_I_FACTOR, null, contentValues);
                if (result == -1) {
                    Log.i("warlock_database", "field to insert Factor");
                    return false;
                }
                Log.i("warlock_database", "insert Factor with id => " + result);
            }
            db.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /////////////////////////////////////////////////////////////////////////////
    /// Find & log in user by bankName
    /////////////////////////////////////////////////////////////////////////////

    public boolean saveUser(CustomerDetails customerDetails) {
        // Inserts the user only when loadUserId finds no row with the same encrypted bank name.
        // When a row exists, loadUserId has already copied its id into totalCount and false is
        // returned. False therefore means either "already stored" or "insert failed".
        try {
            if (!loadUserId(customerDetails)) {
                return insertUser(customerDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean insertUser(CustomerDetails customerDetails) {
        // Writes a new row marked ActiveState.Active, encrypting the bank name and personal text
        // fields. The customer id and the two position codes are stored as given. The new row id,
        // or 0 on failure, goes into totalCount, which updateUser then uses as the row key.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("f1", RequestEncoder.encryptAes(customerDetails.getBankName(), context));
            contentValues.put("f2", customerDetails.getCustomerId());
            contentValues.put("f3", ActiveState.Active.getValue());
            contentValues.put("f4", RequestEncoder.encryptAes(customerDetails.getFirstName(), context));
            contentValues.put("f5", RequestEncoder.encryptAes(customerDetails.getLastName(), context));
            contentValues.put("f6", RequestEncoder.encryptAes(customerDetails.getBirthDate(), context));
            contentValues.put("f7", RequestEncoder.encryptAes(customerDetails.getNationalCode(), context));
            contentValues.put("f8", customerDetails.getGenderPosition());
            contentValues.put("f9", customerDetails.getMarriagePosition());
            contentValues.put("f10", RequestEncoder.encryptAes(customerDetails.getEmail(), context));

            long result = db.insert(TBL_I_DEFAULT_USER, null, contentValues);
            db.close();

            if (result == -1) {
                Log.i("warlock_database", "fail to insert user");
                customerDetails.setTotalCount(0);
                return false;
            }
            Log.i("warlock_database", "insert user with id => " + result);
            // The long row id is narrowed to int. totalCount doubles as the row key for
            // updateUser.
            customerDetails.setTotalCount((int) result);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean updateUser(CustomerDetails customerDetails) {
        // Rewrites only the personal fields of the row whose f0 equals totalCount, so saveUser,
        // insertUser or loadUser must have set that id first. Bank name, customer id and active
        // state stay as stored. Returns true only if a row changed: an id of 0 matches nothing,
        // because AUTOINCREMENT ids start at 1.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("f4", RequestEncoder.encryptAes(customerDetails.getFirstName(), context));
            contentValues.put("f5", RequestEncoder.encryptAes(customerDetails.getLastName(), context));
            contentValues.put("f6", RequestEncoder.encryptAes(customerDetails.getBirthDate(), context));
            contentValues.put("f7", RequestEncoder.encryptAes(customerDetails.getNationalCode(), context));
            contentValues.put("f8", customerDetails.getGenderPosition());
            contentValues.put("f9", customerDetails.getMarriagePosition());
            contentValues.put("f10", RequestEncoder.encryptAes(customerDetails.getEmail(), context));

            long result = db.update(TBL_I_DEFAULT_USER, contentValues, "f0 = ?",
                    new String[]{String.valueOf(customerDetails.getTotalCount())});

            Log.d("warlock_database", "update user row info for id : " + customerDetails.getTotalCount());

            return result > 0;

        } catch (Exception e) {
            Log.d("warlock_database", "fail to user update " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public void loadUser(CustomerDetails customerDetails) {

        // Fills the passed object from the first row whose f3 equals the Active value, decrypting
        // the encrypted columns. When no row is active, the object is left exactly as it was.
        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "";

            strQuery = "SELECT * FROM " + TBL_I_DEFAULT_USER +
                    " WHERE " +
                    "f3 = " + ActiveState.Active.getValue();

            cursor = db.rawQuery(strQuery, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                customerDetails.setTotalCount(cursor.getInt(cursor.getColumnIndex("f0")));
                customerDetails.setBankName(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f1")), context));
                customerDetails.setCustomerId(cursor.getString(cursor.getColumnIndex("f2")));
                // f3 is the active-state column, so the reserved field receives that state value.
                customerDetails.setReserved(cursor.getInt(cursor.getColumnIndex("f3")));

                customerDetails.setGenderPosition(cursor.getInt(cursor.getColumnIndex("f8")));
                customerDetails.setMarriagePosition(cursor.getInt(cursor.getColumnIndex("f9")));

                customerDetails.setFirstName(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f4")), context));
                customerDetails.setLastName(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f5")), context));
                customerDetails.setBirthDate(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f6")), context));
                customerDetails.setNationalCode(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f7")), context));

                customerDetails.setEmail(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f10")), context));
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean loadUserId(CustomerDetails customerDetails) {
        // Finds the user by encrypting the bank name and comparing the result with the ciphertext
        // in f1. This can only match when encryptAes returns the same text for the same input and
        // Context. On a match, the row id goes into totalCount and true is returned; errors count
        // as not found.
        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "";

            strQuery = "SELECT * FROM " + TBL_I_DEFAULT_USER +
                    " WHERE " +
                    "f1 = ?";

            cursor = db.rawQuery(strQuery,
                    new String[]{String.valueOf(RequestEncoder.encryptAes(customerDetails.getBankName(), context))});
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                customerDetails.setTotalCount(cursor.getInt(cursor.getColumnIndex("f0")));
                db.close();
                return true;
            }
            db.close();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean dropAllTables() {
        // Drops every table that onCreate creates and then calls onCreate to recreate them empty.
        // This wipes all local data while keeping the database file and its stored version. If a
        // statement throws, false is returned, and tables dropped before that point stay missing.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_DEFAULT_USER);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_PAYMENT_REQUEST);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_SERVICE);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_TRANSACTION);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_CONTACT);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_ACCEPTOR);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_REGION);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_CITY);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_ACCGROUP);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_CREDIT_CARD);

            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_CHATCONTACT);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_CHAT);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_CHATSITUATION);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_TRANSREPORT);

            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_TRANSREPORT);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_ACCPTR);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_TERMINAL);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_SHEBA);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_FACTOR);
            db.execSQL("DROP TABLE IF EXISTS " + TBL_I_BANK);
            // Recreates every table in its current shape, so the helper is usable right after the
            // wipe.
            onCreate(db);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /////////////////////////////////////////////////////////////////////////////
    /// Acceptors, acceptor groups, regions and cities
    /////////////////////////////////////////////////////////////////////////////


    public List<SpinnerItem> getAcceptorGroups() {

        // Returns every acceptor group as a code (f0) and name (f1) pair in table order. An empty
        // table gives an empty list, while an error gives null, so callers must handle both.
        List<SpinnerItem> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_ACCGROUP;
            cursor = db.rawQuery(strQuery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    SpinnerItem item = new SpinnerItem();
                    item.setCode(cursor.getString(cursor.getColumnIndex("f0")));
                    item.setName(cursor.getString(cursor.getColumnIndex("f1")));
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<SpinnerItem> getRegions() {

        // Returns every region as a code (f0) and name (f1) pair. An empty table gives an empty
        // list and an error gives null.
        List<SpinnerItem> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_REGION;
            cursor = db.rawQuery(strQuery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    SpinnerItem item = new SpinnerItem();
                    item.setCode(cursor.getString(cursor.getColumnIndex("f0")));
                    item.setName(cursor.getString(cursor.getColumnIndex("f1")));
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<SpinnerItem> getCities(String regionCode) {

        // Returns the cities of one region. Each item takes the city code from f1 and the name
        // from f2, while f0, the region code, is used only in the filter.
        List<SpinnerItem> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_CITY + " WHERE " +
                    "f0 = ?";
            cursor = db.rawQuery(strQuery, new String[]{String.valueOf(regionCode)});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    SpinnerItem item = new SpinnerItem();
                    item.setCode(cursor.getString(cursor.getColumnIndex("f1")));
                    item.setName(cursor.getString(cursor.getColumnIndex("f2")));
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getRegionName(String regionCode) {

        // Returns the name of the first region with this code. It returns an empty string when
        // none matches and null on error, so the two outcomes are distinguishable.
        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_REGION + " WHERE " +
                    "f0 = ?";
            cursor = db.rawQuery(strQuery, new String[]{String.valueOf(regionCode)});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String name = cursor.getString(cursor.getColumnIndex("f1"));
                cursor.close();
                return name;
            }
            cursor.close();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCityName(String cityCode) {

        // Reads every matching row and keeps overwriting name, so the last row read wins. For
        // example, if city code 5 was stored under two regions, the second insert's name is
        // returned. Returns "" when nothing matches and null on error.
        String name = "";

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_CITY + " WHERE " +
                    "f1 = ?";
            cursor = db.rawQuery(strQuery, new String[]{String.valueOf(cityCode)});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    name = cursor.getString(cursor.getColumnIndex("f2"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<TransactionRecord> getActiveAcceptors() {

        // Returns the acceptors whose f8 equals 1. It leaves out rows whose f1 is either of two
        // fixed codes, which every read of this table in this class also excludes. f3 and f4 are
        // decrypted because replaceAcceptors stored them encrypted. Returns null on error.
        List<TransactionRecord> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_ACCEPTOR + " where f8 = 1 and f1 != '71002989' and f1 != '71085458' ";
            cursor = db.rawQuery(strQuery, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    TransactionRecord item = new TransactionRecord();

                    // The table's row id travels in resultCode; the record has no separate id
                    // field here.
                    item.setResultCode(cursor.getInt(cursor.getColumnIndex("f0")));
                    item.setBankName(cursor.getString(cursor.getColumnIndex("f1")));
                    item.setAccountNo(cursor.getString(cursor.getColumnIndex("f2")));
                    item.setAmount(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f3")), context));
                    item.setTraceNo(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f4")), context));
                    item.setTerminal(cursor.getString(cursor.getColumnIndex("f5")));
                    item.setCardNo(cursor.getString(cursor.getColumnIndex("f6")));

                    item.setMerchantName(cursor.getString(cursor.getColumnIndex("f7")));
                    item.setStatusCode(cursor.getString(cursor.getColumnIndex("f8")));
                    item.setAmountLimit(cursor.getString(cursor.getColumnIndex("f9")));
                    item.setReference(cursor.getString(cursor.getColumnIndex("f10")));
                    item.setBalance(cursor.getString(cursor.getColumnIndex("f11")));
                    item.setReceiptNo(cursor.getString(cursor.getColumnIndex("f12")));

                    // f13 was written from a boolean, which SQLite stores as 1 or 0. Reading it as
                    // text and comparing with "1" recovers the flag.
                    if (cursor.getString(cursor.getColumnIndex("f13")).equalsIgnoreCase("1"))
                        item.setSuccessful(true);
                    else
                        item.setSuccessful(false);

                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean saveAcceptor(TransactionRecord item) {
        // Checks TBL_I_ACCPTR, not the bulk acceptor table, for a row with the same bank name and
        // date-time. If one exists, it returns false with that row id in resultCode. Otherwise it
        // returns insertAcceptor's result. The message field records which branch ran.
        if (loadAcceptorId(item)) {
            item.setMessage("Exists acceptor!!!");
            return false;
        } else {
            item.setMessage("insert acceptor");
            return insertAcceptor(item);
        }
    }

    public boolean replaceAcceptors(List<TransactionRecord> list) {
        // Empties the acceptor table and inserts the list in order, encrypting amount and trace
        // number. The delete and the inserts are separate statements outside any transaction, so
        // an exception midway leaves the table partly filled and returns false. A single insert
        // that returns -1 is only logged, and the method still returns true.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {

            // Deleting Rows
            Log.d("warlock_database", "delete Acceptors from Db " + AppUtils.getTimeStamp());
            // An empty where clause makes SQLiteDatabase.delete remove every row.
            db.delete(TBL_I_ACCEPTOR, "", null);

            Log.d("warlock_database", "start insert Acceptor to Db " + AppUtils.getTimeStamp());
            for (int i = 0; i < list.size(); i++) {
                TransactionRecord item = list.get(i);

                contentValues.put("f1", item.getBankName());
                contentValues.put("f2", item.getAccountNo());
                contentValues.put("f3", RequestEncoder.encryptAes(item.getAmount(), context));
                contentValues.put("f4", RequestEncoder.encryptAes(item.getTraceNo(), context));

                contentValues.put("f5", item.getTerminal());
                contentValues.put("f6", item.getCardNo());
                contentValues.put("f7", item.getMerchantName());
                contentValues.put("f8", item.getStatusCodeRaw());
                contentValues.put("f9", item.getAmountLimit());

                contentValues.put("f10", item.getReference());
                contentValues.put("f11", item.getBalance());
                contentValues.put("f12", item.getReceiptNo());
                // f13 receives the success flag as a boolean; the readers turn the stored 1 or 0
                // back into it.
                contentValues.put("f13", item.isSuccessful());

                long result = db.insert(TBL_I_ACCEPTOR, null, contentValues);
                Log.d("Acceptor result id ", result + "");
            }
            if (db.isOpen())
                db.close();

            Log.d("warlock_database", "end insert Acceptor to Db " + AppUtils.getTimeStamp());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean replaceAcceptorGroups(List<SpinnerItem> list) {
        // Same delete-then-insert pattern as replaceAcceptors, for the code and name pairs of the
        // group table. Per-row insert failures are only logged.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {

            Log.d("warlock_database", "delete Acceptor Groups from Db " + AppUtils.getTimeStamp());
            db.delete(TBL_I_ACCGROUP, "", null);

            Log.d("warlock_database", "start insert Acceptor Group to Db " + AppUtils.getTimeStamp());
            for (int i = 0; i < list.size(); i++) {
                SpinnerItem item = list.get(i);

                contentValues.put("f0", item.getCode());
                contentValues.put("f1", item.getName());

                long result = db.insert(TBL_I_ACCGROUP, null, contentValues);
                Log.d("AccptrGrp result id ", result + "");
            }
            if (db.isOpen())
                db.close();

            Log.d("warlock_database", "end insert AccptrGrp to Db " + AppUtils.getTimeStamp());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean replaceRegions(List<SpinnerItem> list) {
        // Empties the region table and refills it from the list. Cities are not touched, so cities
        // still refer to region codes that may no longer exist.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            db.delete(TBL_I_REGION, "", null);
            Log.d("warlock_database", "start insert Region to Db " + AppUtils.getTimeStamp());
            for (int i = 0; i < list.size(); i++) {
                SpinnerItem item = list.get(i);

                contentValues.put("f0", item.getCode());
                contentValues.put("f1", item.getName());

                long result = db.insert(TBL_I_REGION, null, contentValues);
                Log.d("Region result id ", result + "");
            }
            if (db.isOpen())
                db.close();

            Log.d("warlock_database", "end insert Region to Db " + AppUtils.getTimeStamp());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean insertCities(List<SpinnerItem> list, String regionCode) {
        // Appends the cities of one region without deleting anything first. Calling it twice for
        // the same region stores every city twice, and getCities then returns each one twice.
        // Per-row insert failures are only logged.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            Log.d("warlock_database", "start insert City to Db " + AppUtils.getTimeStamp());
            for (int i = 0; i < list.size(); i++) {
                SpinnerItem item = list.get(i);

                contentValues.put("f1", item.getCode());
                contentValues.put("f2", item.getName());
                // Every city in the list is tagged with the same region code, which getCities
                // filters on.
                contentValues.put("f0", regionCode);

                long result = db.insert(TBL_I_CITY, null, contentValues);
                Log.d("City result id ", result + "");
            }
            if (db.isOpen())
                db.close();

            Log.d("warlock_database", "end insert City to Db " + AppUtils.getTimeStamp());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<TransactionRecord> getAcceptorsByKind(String Kind, String filter) {

        // Returns acceptors whose f13 flag, read as text, equals Kind ignoring case. The flag
        // check runs in Java after the query, so every row that passes the SQL filter is fetched
        // and read. Kind "1" yields rows marked successful, and Kind "0" yields rows marked not
        // successful. A null filter or Kind makes the method return null.
        List<TransactionRecord> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String where = "";
            String[] args = null;

            // A filter such as "12" becomes "%12%" for both placeholders, so rows whose f2 or f5
            // contains it anywhere match.
            if (!filter.isEmpty()) {
                where = " WHERE ( f2 LIKE ? OR f5 LIKE ? ) and f1 != '71002989' and f1 != '71085458' ";
                args = new String[]{"%" + filter + "%", "%" + filter + "%"};
            }

            // Without a filter, the same two fixed-code exclusions are added here, so both
            // branches exclude those rows.
            String strQuery = "SELECT * FROM " + TBL_I_ACCEPTOR
                    + (where.isEmpty() ? " WHERE f1 != '71002989' and f1 != '71085458' " : where);

            cursor = db.rawQuery(strQuery, args);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    TransactionRecord item = new TransactionRecord();

                    // A null f13 makes equalsIgnoreCase throw, and the method then returns null.
                    String status = cursor.getString(cursor.getColumnIndex("f13"));
                    if (status.equalsIgnoreCase(Kind)) {

                        item.setResultCode(cursor.getInt(cursor.getColumnIndex("f0")));
                        item.setBankName(cursor.getString(cursor.getColumnIndex("f1")));
                        item.setAccountNo(cursor.getString(cursor.getColumnIndex("f2")));
                        item.setAmount(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f3")), context));
                        item.setTraceNo(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f4")), context));
                        item.setTerminal(cursor.getString(cursor.getColumnIndex("f5")));
                        item.setCardNo(cursor.getString(cursor.getColumnIndex("f6")));

                        item.setMerchantName(cursor.getString(cursor.getColumnIndex("f7")));
                        item.setStatusCode(cursor.getString(cursor.getColumnIndex("f8")));
                        item.setAmountLimit(cursor.getString(cursor.getColumnIndex("f9")));
                        item.setReference(cursor.getString(cursor.getColumnIndex("f10")));
                        item.setBalance(cursor.getString(cursor.getColumnIndex("f11")));
                        item.setReceiptNo(cursor.getString(cursor.getColumnIndex("f12")));

                        // Only rows whose flag equals Kind reach this point, so deriving the flag
                        // from Kind gives the same value as reading the column.
                        if (Kind.equalsIgnoreCase("1"))
                            item.setSuccessful(true);
                        else
                            item.setSuccessful(false);

                        list.add(item);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<TransactionRecord> searchAcceptors(
            String filter,
            String minAmount,
            String maxAmount,

            String accKind,
            String accGroup,
            String accCity,
            boolean isReplenished) {

        // Builds an AND-joined WHERE clause from only the criteria that are non-empty, with "-1"
        // meaning "any" for kind, group and city. Each value is bound in the order its placeholder
        // is appended. For example, filter "ab" and maxAmount "500" with the rest empty give ( f2
        // LIKE ? OR f5 LIKE ? ) AND f9 <= ? followed by the fixed conditions, bound to %ab%, %ab%,
        // 500.
        String parms = "";
        List<String> args = new ArrayList<>();

        if (!filter.isEmpty()) {
            parms += "( f2 LIKE ? OR f5 LIKE ? )";
            args.add("%" + filter + "%");
            args.add("%" + filter + "%");
        }
        // The maximum bound is appended before the minimum. The args list follows the same order,
        // so any reordering must move both together.
        if (!maxAmount.isEmpty()) {
            if (!parms.isEmpty())
                parms += " AND ";
            parms += "f9 <= ?";
            args.add(maxAmount);
        }
        if (!minAmount.isEmpty()) {
            if (!parms.isEmpty())
                parms += " AND ";
            parms += "f9 >= ?";
            args.add(minAmount);
        }

        // Kind, group and city filter on f11, f10 and f12 respectively, which the rows below read
        // into balance, reference and receipt number.
        if (!accKind.isEmpty() && !"-1".equals(accKind)) {
            if (!parms.isEmpty())
                parms += " AND ";
            parms += "f11 = ?";
            args.add(accKind);
        }
        if (!accGroup.isEmpty() && !"-1".equals(accGroup)) {
            if (!parms.isEmpty())
                parms += " AND ";
            parms += "f10 = ?";
            args.add(accGroup);
        }
        if (!accCity.isEmpty() && !"-1".equals(accCity)) {
            if (!parms.isEmpty())
                parms += " AND ";
            parms += "f12 = ?";
            args.add(accCity);
        }

        // parms is either empty or holds at least one complete condition, so a length above 3
        // means some condition was added and a joining AND is needed.
        if (parms.length() > 3)
            parms += " AND ";

        // The active-row and fixed-code conditions are always appended, so the WHERE clause is
        // never empty.
        parms += "f8 = 1 and f1 != '71002989' and f1 != '71085458' ";

        String strQuery = "SELECT * FROM " + TBL_I_ACCEPTOR;
        if (!parms.isEmpty())
            strQuery += " WHERE " + parms;

        // list stays null only if getReadableDatabase throws. Once it is created, an error returns
        // whatever rows were collected before it.
        List<TransactionRecord> list = null;

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            list = new ArrayList<>();

            cursor = db.rawQuery(strQuery, args.toArray(new String[0]));

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    TransactionRecord item = new TransactionRecord();

                    item.setResultCode(cursor.getInt(cursor.getColumnIndex("f0")));
                    item.setBankName(cursor.getString(cursor.getColumnIndex("f1")));
                    item.setAccountNo(cursor.getString(cursor.getColumnIndex("f2")));
                    item.setAmount(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f3")), context));
                    item.setTraceNo(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f4")), context));
                    item.setTerminal(cursor.getString(cursor.getColumnIndex("f5")));
                    item.setCardNo(cursor.getString(cursor.getColumnIndex("f6")));

                    item.setMerchantName(cursor.getString(cursor.getColumnIndex("f7")));
                    item.setStatusCode(cursor.getString(cursor.getColumnIndex("f8")));
                    item.setAmountLimit(cursor.getString(cursor.getColumnIndex("f9")));
                    item.setReference(cursor.getString(cursor.getColumnIndex("f10")));
                    item.setBalance(cursor.getString(cursor.getColumnIndex("f11")));
                    item.setReceiptNo(cursor.getString(cursor.getColumnIndex("f12")));

                    if (cursor.getString(cursor.getColumnIndex("f13")).equalsIgnoreCase("1"))
                        item.setSuccessful(true);
                    else
                        item.setSuccessful(false);

                    // With isReplenished set, only rows flagged successful are kept; otherwise
                    // every fetched row is returned.
                    if (!isReplenished || item.isSuccessful())
                        list.add(item);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public TransactionRecord getAcceptor(String bankName) {
        // Returns the first acceptor with this bank code, or null when none matches, when the code
        // is one of the two excluded ones, or when the query fails. Amount and trace number come
        // back decrypted.
        String strQuery = "SELECT * FROM " + TBL_I_ACCEPTOR + " WHERE f1 = ? and f1 != '71002989' and f1 != '71085458' ";

        TransactionRecord item = null;
        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(strQuery, new String[]{String.valueOf(bankName)});

            // check result
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new TransactionRecord();

                item.setResultCode(cursor.getInt(cursor.getColumnIndex("f0")));
                item.setBankName(cursor.getString(cursor.getColumnIndex("f1")));
                item.setAccountNo(cursor.getString(cursor.getColumnIndex("f2")));
                item.setAmount(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f3")), context));
                item.setTraceNo(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f4")), context));
                item.setTerminal(cursor.getString(cursor.getColumnIndex("f5")));
                item.setCardNo(cursor.getString(cursor.getColumnIndex("f6")));

                item.setMerchantName(cursor.getString(cursor.getColumnIndex("f7")));
                item.setStatusCode(cursor.getString(cursor.getColumnIndex("f8")));
                item.setAmountLimit(cursor.getString(cursor.getColumnIndex("f9")));
                item.setReference(cursor.getString(cursor.getColumnIndex("f10")));
                item.setBalance(cursor.getString(cursor.getColumnIndex("f11")));
                item.setReceiptNo(cursor.getString(cursor.getColumnIndex("f12")));

                if (cursor.getString(cursor.getColumnIndex("f13")).equalsIgnoreCase("1"))
                    item.setSuccessful(true);
                else
                    item.setSuccessful(false);
            }
            db.close();
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return item;
        }
    }

    private boolean loadAcceptorId(TransactionRecord item) {
        // Matches on bank name (f1) and date-time (f8) in TBL_I_ACCPTR, putting the row id into
        // resultCode on a hit. Errors are logged and reported as not found, so saveAcceptor then
        // goes on to insert.
        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_ACCPTR + " WHERE f1 = ? AND f8 = ?";

            cursor = db.rawQuery(strQuery,
                    new String[]{String.valueOf(item.getBankName()), String.valueOf(item.getDateTime())});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item.setResultCode(cursor.getInt(cursor.getColumnIndex("f0")));
                db.close();
                return true;
            }
            db.close();
            return false;
        } catch (Exception ex) {
            Log.i("warlock_database", "error in searchAcceptor, error is ===>>> " + ex.toString());
            return false;
        }
    }

    private boolean insertAcceptor(TransactionRecord item) {
        // Stores the record in TBL_I_ACCPTR without encryption. f8 holds the date-time that
        // loadAcceptorId, getAcceptors and countAcceptors key on, and f9 holds the raw status
        // code. The new row id, or 0 on failure, is written to resultCode along with a message.
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("f1", item.getBankName());
            contentValues.put("f2", item.getAccountNo());
            contentValues.put("f3", item.getAmount());
            contentValues.put("f4", item.getTraceNo());

            contentValues.put("f5", item.getTerminal());
            contentValues.put("f6", item.getCardNo());
            contentValues.put("f7", item.getMerchantName());
            contentValues.put("f8", item.getDateTime());

            contentValues.put("f9", item.getStatusCodeRaw());

            long result = db.insert(TBL_I_ACCPTR, null, contentValues);
            db.close();

            if (result == -1) {
                Log.i("warlock_database", "field to insert acceptor");
                item.setMessage("Fail to insert acceptor, setId with zero (0)");
                item.setResultCode(0);
                return false;
            } else {
                Log.i("warlock_database", "insert acceptor with id => " + result);
                item.setMessage("Insert acceptor");
                item.setResultCode((int) result);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<TransactionRecord> getAcceptors(String code) {

        // Returns the TBL_I_ACCPTR rows whose f8 equals code. Amount and trace number are read as
        // plain text, matching how insertAcceptor stores them. Returns an empty list both when
        // nothing matches and on error.
        List<TransactionRecord> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_ACCPTR + " WHERE f8 = ?";

            cursor = db.rawQuery(query, new String[]{String.valueOf(code)});
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    do {
                        TransactionRecord item = new TransactionRecord();
                        item.setResultCode(cursor.getInt(cursor.getColumnIndex("f0")));
                        item.setBankName(cursor.getString(cursor.getColumnIndex("f1")));
                        item.setAccountNo(cursor.getString(cursor.getColumnIndex("f2")));
                        // No decryption here, unlike the readers of TBL_I_ACCEPTOR.
                        item.setAmount(cursor.getString(cursor.getColumnIndex("f3")));
                        item.setTraceNo(cursor.getString(cursor.getColumnIndex("f4")));
                        item.setTerminal(cursor.getString(cursor.getColumnIndex("f5")));
                        item.setMerchantName(cursor.getString(cursor.getColumnIndex("f7")));
                        item.setCardNo(cursor.getString(cursor.getColumnIndex("f6")));
                        item.setStatusCode(cursor.getString(cursor.getColumnIndex("f9")));
                        list.add(item);
                    } while (cursor.moveToNext());
                }
            }
            db.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getAcceptors, error is ===>>> " + ex.toString());
            ex.printStackTrace();
        }
        return list;
    }

    public int countAcceptors(String code) {
        // Counts matching TBL_I_ACCPTR rows by fetching them and taking the cursor size. Returns 0
        // both when none match and on error.
        int counts = 0;

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_ACCPTR + " WHERE f8 = ?";

            cursor = db.rawQuery(query, new String[]{String.valueOf(code)});
            counts = cursor.getCount();
            db.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getAcceptorsCount, error is ===>>> " + ex.toString());
            ex.printStackTrace();
        }
        return counts;
    }

    public List<ServerResponse> getTodayTransactions(String operator, String userName) {

        // Returns the reports for one token (f9) and bank name (f14) whose viewed flag f15 is
        // still 0, that is, those saved by insertTrnReport and not yet passed to markReportViewed.
        // The row id travels in statusCode, which markReportsViewed later uses as the key.
        List<ServerResponse> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            // Only the token and bank name are bound; the 0 for f15 is a literal, so unviewed rows
            // are selected regardless of input.
            String query = "SELECT * FROM " + TBL_I_TRANSREPORT +
                    " WHERE " +
                    "f9 = ? AND " +
                    "f15 = 0 AND " +
                    "f14 = ?";

            cursor = db.rawQuery(query, new String[]{String.valueOf(operator), String.valueOf(userName)});
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    do {
                        ServerResponse item = new ServerResponse();
                        // statusCode receives the row id, not a server status, so it can be fed
                        // back to markReportViewed.
                        item.setStatusCode(cursor.getInt(cursor.getColumnIndex("f0")));
                        item.setFullName(cursor.getString(cursor.getColumnIndex("f1")));
                        item.setAccountNumber(cursor.getString(cursor.getColumnIndex("f3")));
                        item.setTrackingCode(cursor.getString(cursor.getColumnIndex("f2")));

                        item.setDetails(cursor.getString(cursor.getColumnIndex("f4")));
                        item.setReceiptText(cursor.getString(cursor.getColumnIndex("f5")));
                        item.setAmount(cursor.getString(cursor.getColumnIndex("f6")));
                        item.setReferenceNumber(cursor.getString(cursor.getColumnIndex("f8")));

                        item.setToken(cursor.getString(cursor.getColumnIndex("f9")));
                        item.setDateTime(cursor.getString(cursor.getColumnIndex("f10")));
                        item.setPan(cursor.getString(cursor.getColumnIndex("f13")));
                        item.setApprovedCode(cursor.getInt(cursor.getColumnIndex("f7")));

                        item.setProgressCode(cursor.getInt(cursor.getColumnIndex("f11")));
                        item.setState(cursor.getInt(cursor.getColumnIndex("f12")));
                        item.setBankName(cursor.getString(cursor.getColumnIndex("f14")));

                        list.add(item);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getTodayTrnCount, error is ===>>> " + ex.toString());
            ex.printStackTrace();
        }
        return list;
    }

    public List<ServerResponse> getTrnReports(String operator, String userName) {

        // Uses the same column mapping as getTodayTransactions but includes reports already marked
        // viewed. Rows are sorted by the receipt text f5, compared as text. Returns an empty list
        // on error.
        List<ServerResponse> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_TRANSREPORT +
                    " WHERE " +
                    "f9 = ? AND " +
                    "f14 = ?" +
                    "  ORDER BY f5";

            cursor = db.rawQuery(query, new String[]{String.valueOf(operator), String.valueOf(userName)});
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    do {
                        ServerResponse item = new ServerResponse();
                        item.setStatusCode(cursor.getInt(cursor.getColumnIndex("f0")));
                        item.setFullName(cursor.getString(cursor.getColumnIndex("f1")));
                        item.setAccountNumber(cursor.getString(cursor.getColumnIndex("f3")));
                        item.setTrackingCode(cursor.getString(cursor.getColumnIndex("f2")));

                        item.setDetails(cursor.getString(cursor.getColumnIndex("f4")));
                        item.setReceiptText(cursor.getString(cursor.getColumnIndex("f5")));
                        item.setAmount(cursor.getString(cursor.getColumnIndex("f6")));
                        item.setReferenceNumber(cursor.getString(cursor.getColumnIndex("f8")));

                        item.setToken(cursor.getString(cursor.getColumnIndex("f9")));
                        item.setDateTime(cursor.getString(cursor.getColumnIndex("f10")));
                        item.setPan(cursor.getString(cursor.getColumnIndex("f13")));
                        item.setApprovedCode(cursor.getInt(cursor.getColumnIndex("f7")));

                        item.setProgressCode(cursor.getInt(cursor.getColumnIndex("f11")));
                        item.setState(cursor.getInt(cursor.getColumnIndex("f12")));
                        item.setBankName(cursor.getString(cursor.getColumnIndex("f14")));

                        list.add(item);
                    } while (cursor.moveToNext());
                }
            }
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }


    public boolean updateAcceptor(String bankName, boolean isSuccessful) {
        // Reads the current row through getAcceptor, then writes every column back with only f13
        // replaced by isSuccessful. Returns false only when getAcceptor finds nothing, including
        // the two excluded codes. Otherwise it returns true without checking the update count,
        // which is only logged.
        ContentValues contentValues = new ContentValues();
        // getAcceptor opens and closes the database itself, so this read finishes before the write
        // handle is taken below.
        TransactionRecord acc = getAcceptor(bankName);
        if (acc == null)
            return false;

        Log.d("warlock_database", "start update Acceptor " + AppUtils.getTimeStamp());
        contentValues.put("f1", acc.getBankName());
        contentValues.put("f2", acc.getAccountNo());
        // getAcceptor returned amount and trace number decrypted, so they are encrypted again here
        // to keep the stored form that the readers decrypt.
        contentValues.put("f3", RequestEncoder.encryptAes(acc.getAmount(), context));
        contentValues.put("f4", RequestEncoder.encryptAes(acc.getTraceNo(), context));

        contentValues.put("f5", acc.getTerminal());
        contentValues.put("f6", acc.getCardNo());
        contentValues.put("f7", acc.getMerchantName());

        contentValues.put("f8", acc.getStatusCodeRaw());
        contentValues.put("f9", acc.getAmountLimit());

        contentValues.put("f10", acc.getReference());
        contentValues.put("f11", acc.getBalance());
        contentValues.put("f12", acc.getReceiptNo());
        contentValues.put("f13", isSuccessful);

        SQLiteDatabase db = this.getWritableDatabase();

        // Every row with this bank code is updated, and each receives the values read from the
        // first one.
        long result = db.update(TBL_I_ACCEPTOR, contentValues, "f1 = ?", new String[]{String.valueOf(bankName)});
        Log.d("Acceptor result id ", result + "");
        if (db.isOpen())
            db.close();
        return true;
    }


    /////////////////////////////////////////////////////////////////////////////
    /// Transaction
    /////////////////////////////////////////////////////////////////////////////

    public List<ServerResponse> getAllTransactions(String item) {

        // Returns every stored transaction, decrypting the name, account number and tracking code
        // that insertTransactions encrypted. Other columns come back as stored. Returns null on
        // error.
        List<ServerResponse> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_TRANSACTION + "  ";
            cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ServerResponse result = new ServerResponse();
                    result.setStatusCode(cursor.getInt(cursor.getColumnIndex("f0")));
                    result.setSenderName(cursor.getString(cursor.getColumnIndex("f00")));
                    // f1 holds the full name encrypted; f00 above is the plain sender name.
                    result.setFullName(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f1")), context));
                    result.setTrackingCode(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f3")), context));

                    result.setAccountNumber(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f2")), context));
                    result.setDateTime(cursor.getString(cursor.getColumnIndex("f4")));
                    result.setDetails(cursor.getString(cursor.getColumnIndex("f5")));
                    result.setReceiptText(cursor.getString(cursor.getColumnIndex("f6")));

                    result.setAmount(cursor.getString(cursor.getColumnIndex("f7")));
                    result.setReferenceNumber(cursor.getString(cursor.getColumnIndex("f8")));
                    result.setToken(cursor.getString(cursor.getColumnIndex("f9")));
                    result.setPan(cursor.getString(cursor.getColumnIndex("f10")));

                    result.setBankName(cursor.getString(cursor.getColumnIndex("f11")));
                    result.setReceiverName(cursor.getString(cursor.getColumnIndex("f12")));
                    result.setExtraInfo(cursor.getString(cursor.getColumnIndex("f13")));
                    result.setMessage(cursor.getString(cursor.getColumnIndex("f14")));

                    list.add(result);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    public boolean insertTransactions(List<ServerResponse> list) {
        // Inserts each response as a new row with no duplicate check; callers can use
        // hasTransaction first. Per-row insert failures are only logged, and true is returned once
        // the loop ends.
        SQLiteDatabase db;
        ContentValues contentValues = new ContentValues();
        try {
            Log.d("warlock_database", "start insert Transaction to Db " + AppUtils.getTimeStamp());
            db = this.getWritableDatabase();
            for (int i = 0; i < list.size(); i++) {
                ServerResponse serverResponse = list.get(i);
                contentValues.put("f00", serverResponse.getSenderName());

                // A null name or tracking code is replaced by "0" and a null account by "" before
                // encryption. These replacements are also written into the caller's objects.
                if (serverResponse.getFullName() == null)
                    serverResponse.setFullName("0");
                if (serverResponse.getTrackingCode() == null)
                    serverResponse.setTrackingCode("0");
                if (serverResponse.getAccountNumber() == null)
                    serverResponse.setAccountNumber("");

                contentValues.put("f1", RequestEncoder.encryptAes(serverResponse.getFullName(), context));
                contentValues.put("f2", RequestEncoder.encryptAes(serverResponse.getAccountNumber(), context));
                contentValues.put("f3", RequestEncoder.encryptAes(serverResponse.getTrackingCode(), context));

                contentValues.put("f4", serverResponse.getDateTime());
                contentValues.put("f5", serverResponse.getDetails());
                contentValues.put("f6", serverResponse.getReceiptText());
                contentValues.put("f7", serverResponse.getAmount());

                contentValues.put("f8", serverResponse.getReferenceNumber());
                contentValues.put("f9", serverResponse.getToken());
                contentValues.put("f10", serverResponse.getPan());
                contentValues.put("f11", serverResponse.getBankName());

                contentValues.put("f12", serverResponse.getReceiverName());
                contentValues.put("f13", serverResponse.getExtraInfo());
                contentValues.put("f14", serverResponse.getMessage());

                // Each insert gets a fresh f0 from AUTOINCREMENT, so the same response inserted
                // twice produces two rows.
                long result = db.insert(TBL_I_TRANSACTION, null, contentValues);
                Log.d("Transaction result id ", result + "");
            }
            db.close();

            Log.d("warlock_database", "end insert Transaction to Db " + AppUtils.getTimeStamp());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean hasTransaction(ServerResponse transaction) {
        // Reports whether a transaction with the same reference number (f8) is already stored.
        // Callers can use it to skip duplicates before calling insertTransactions.
        SQLiteDatabase db;
        try {
            Cursor cursor;
            db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_TRANSACTION + " WHERE f8 = ?";

            // A null reference number becomes the text "null" through String.valueOf, so it only
            // matches a row storing that literal text.
            cursor = db.rawQuery(strQuery, new String[]{String.valueOf(transaction.getReferenceNumber())});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.close();
                return true;
            }
            db.close();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }


    /////////////////////////////////////////////////////////////////////////////
    /// Credit cards & payment requests
    /////////////////////////////////////////////////////////////////////////////


    public List<CardDetails> getCreditCards() {

        // Returns the stored cards whose f6 equals 1, the value insertCreditCard writes,
        // decrypting PAN, CVV2, expiry and bank name. An empty table gives an empty list and an
        // error gives null.
        List<CardDetails> response = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_CREDIT_CARD + " WHERE f6 = 1 ";

            cursor = db.rawQuery(strQuery, null);
            // moveToFirst returns false on an empty cursor, so no separate count check is needed
            // before the loop.
            if (cursor.moveToFirst()) {
                do {
                    CardDetails card = new CardDetails();
                    card.setType(cursor.getInt(cursor.getColumnIndex("f0")));
                    card.setPhone(cursor.getString(cursor.getColumnIndex("f1")));
                    card.setPan(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f2")), context));
                    card.setCvv2(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f3")), context));
                    card.setExpiry(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f4")), context));
                    card.setBankName(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f5")), context));
                    card.setPinLength(cursor.getInt(cursor.getColumnIndex("f6")));
                    card.setSerial(cursor.getString(cursor.getColumnIndex("f7")));
                    response.add(card);
                } while (cursor.moveToNext());
            }
            db.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getOperatorData, error is ===>>> " + ex.toString());
            response = null;
        }
        return response;
    }

    // Returns the index of the last matching card, or -1 when none is found.
    public int findCreditCard(String cardAccount) {
        // Matches by encrypting the PAN and comparing the result with the ciphertext in f2.
        // lastIndex starts at -1 and rises by one per matching row: one match gives 0 and three
        // give 2. saveCreditCard reads any value above -1 as "already stored". Errors return -1,
        // the same as no match.
        SQLiteDatabase db;
        int lastIndex = -1;
        List<CardDetails> cardList = new ArrayList<>();

        try {

            db = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_CREDIT_CARD +
                    " WHERE " +
                    "f2 = ?";

            // The stored PAN is encrypted, so the search value must be encrypted the same way
            // before it can equal f2.
            Cursor cursor = db.rawQuery(query,
                    new String[]{String.valueOf(RequestEncoder.encryptAes(cardAccount, context))});
            if (cursor.moveToFirst()) {
                do {
                    CardDetails card = new CardDetails();
                    card.setType(cursor.getInt(cursor.getColumnIndex("f0")));
                    card.setPhone(cursor.getString(cursor.getColumnIndex("f1")));
                    card.setPan(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f2")), context));
                    card.setCvv2(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f3")), context));
                    card.setExpiry(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f4")), context));
                    card.setSerial(cursor.getString(cursor.getColumnIndex("f7")));

                    cardList.add(card);
                    // Counting runs inside the loop, so lastIndex equals cardList.size() - 1 once
                    // the loop ends.
                    lastIndex++;
                } while (cursor.moveToNext());
            }
            db.close();

            if (cardList.size() != 0) {
                Log.d("warlock_database", "find card");
                return lastIndex;
            } else {
                Log.d("warlock_database", "not find");
                return lastIndex;
            }

        } catch (Exception ex) {
            Log.i("warlock_database", "error in getOperatorData, error is ===>>> " + ex.toString());
            return lastIndex;
        }
    }

    public int saveCreditCard(CardDetails cardDetails, String userPIN) {
        // Returns -2 when the PAN is already stored, 1 after a successful insert, and -1 when the
        // insert fails or the lookup throws.
        boolean result;

        try {
            // findCreditCard catches its own errors and returns -1, so a failing lookup leads to
            // an insert attempt rather than to -2.
            if (findCreditCard(cardDetails.getPan()) > -1)
                return -2;
            else
                result = insertCreditCard(cardDetails);
        } catch (Exception ce) {
            Log.i("warlock_database", "don't insert Card data in database. error is ==>> " + ce.toString());
            return -1;
        }

        if (result)
            return 1;
        return -1;
    }

    private boolean insertCreditCard(CardDetails cardDetails) {
        // Encrypts the four sensitive fields before opening the database, so if encryption throws,
        // false is returned and the database is not touched. The new row id, or 0 on failure, is
        // written into the card's type field.
        SQLiteDatabase db;
        try {
            String bankName = RequestEncoder.encryptAes(cardDetails.getBankName(), context);
            String pan = RequestEncoder.encryptAes(cardDetails.getPan(), context);
            String cvv2 = RequestEncoder.encryptAes(cardDetails.getCvv2(), context);
            String expiry = RequestEncoder.encryptAes(cardDetails.getExpiry(), context);


            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("f1", cardDetails.getPhone());
            contentValues.put("f2", pan);
            contentValues.put("f3", cvv2);
            contentValues.put("f4", expiry);
            contentValues.put("f5", bankName);
            // Fixed value 1, which is the filter getCreditCards uses.
            contentValues.put("f6", 1);
            contentValues.put("f7", cardDetails.getSerial());

            long result = db.insert(TBL_I_CREDIT_CARD, null, contentValues);
            db.close();

            if (result == -1) {
                Log.i("warlock_database", "don't insert Card data in database.");
                cardDetails.setType(0);
                return false;
            } else {
                Log.i("warlock_database", "Insert Card data in database");
                // The long row id is narrowed to int and handed back through the type field.
                cardDetails.setType((int) result);
                return true;
            }
        } catch (Exception e) {
            Log.i("warlock_database", "don't insert Card data in database. error is ==>> " + e.toString());
            return false;
        }
    }

    public boolean deleteCreditCard(String cardNo) {

        // Deletes by the encrypted PAN. It only removes rows whose stored ciphertext equals a
        // fresh encryption of cardNo.
        SQLiteDatabase db = this.getWritableDatabase();

        // Deleting Row
        long result_delete = db.delete(TBL_I_CREDIT_CARD, "f2=?", new String[]{RequestEncoder.encryptAes(cardNo, context)});

        Log.i("DatabaseHelper_01", "deleteCreditCard: error");
        return result_delete != -1;

    }

    public boolean insertPaymentRequest(PaymentRequest item) {
        // Stores a new request with the payer account encrypted and the holder's code in f3. The
        // new row id, or 0 on failure, is written back with setId for later updatePaymentRequest
        // and getPaymentRequest calls. A null holder makes getCode throw, which is caught, and
        // false is returned.
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("f1", item.getRrn());
            contentValues.put("f2", RequestEncoder.encryptAes(item.getPayerAccount(), context));
            // Only the holder's code is stored, not the holder object.
            contentValues.put("f3", item.getHolder().getCode());
            contentValues.put("f4", item.getSubject());
            contentValues.put("f5", item.getNote());
            contentValues.put("f6", item.getRequestDate());
            contentValues.put("f7", item.getPayerName());
            contentValues.put("f8", item.getMobile());
            contentValues.put("f9", item.getAmount());
            contentValues.put("f10", item.getCurrency());
            contentValues.put("f11", item.getDescription());

            long result = db.insert(TBL_I_PAYMENT_REQUEST, null, contentValues);
            db.close();

            if (result == -1) {
                Log.i("warlock_database", "fail to insert paymentRequest");
                item.setId(0);
                return false;
            } else {
                Log.i("warlock_database", "insert paymentRequest with id => " + result);
                // The long row id is narrowed to int; updatePaymentRequest keys on it.
                item.setId((int) result);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean updatePaymentRequest(PaymentRequest item) {
        // Changes only holder code, payer name, mobile, amount and currency on the row whose f0
        // equals the item's id. Returns true only if a row changed, so an id of 0 left by a failed
        // insert gives false.
        long result;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("f3", item.getHolder().getCode());
            contentValues.put("f7", item.getPayerName());
            contentValues.put("f8", item.getMobile());
            contentValues.put("f9", item.getAmount());
            contentValues.put("f10", item.getCurrency());

            // The int id is bound as text; SQLite converts it to a number for the comparison
            // against the INTEGER key.
            result = db.update(TBL_I_PAYMENT_REQUEST, contentValues, "f0 = ?",
                    new String[]{String.valueOf(item.getId())});
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result > 0;
    }

    public PaymentRequest getPaymentRequest(int id) {
        // Returns a PaymentRequest filled from the row with this id. It returns an empty object,
        // not null, when no row has that id, and null only on error.
        PaymentRequest response = new PaymentRequest();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            // The int id is concatenated into the SQL rather than bound; it can only contribute
            // digits and a minus sign.
            String strQuery = "SELECT * FROM " + TBL_I_PAYMENT_REQUEST +
                    " WHERE " +
                    "f0 = " + String.valueOf(id);
            Log.i("warlock_database", "strQuery run ==>> " + strQuery);

            cursor = db.rawQuery(strQuery, null);
            // f0 is the primary key, so at most one row matches and the loop runs at most once.
            if (cursor.moveToFirst()) {
                do {
                    response.setId(cursor.getInt(cursor.getColumnIndex("f0")));
                    response.setRrn(cursor.getString(cursor.getColumnIndex("f1")));
                    response.setPayerAccount(RequestEncoder.decryptAes(cursor.getString(cursor.getColumnIndex("f2")), context));
                    response.setNote(cursor.getString(cursor.getColumnIndex("f5")));
                    response.setRequestDate(cursor.getString(cursor.getColumnIndex("f6")));
                    response.setPayerName(cursor.getString(cursor.getColumnIndex("f7")));
                    response.setMobile(cursor.getString(cursor.getColumnIndex("f8")));
                    response.setAmount(cursor.getString(cursor.getColumnIndex("f9")));
                    response.setCurrency(cursor.getString(cursor.getColumnIndex("f10")));
                } while (cursor.moveToNext());
            }
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            response = null;
        }
        return response;
    }

    ///////////// Chat System

    public boolean replaceChatContacts(List<TransactionRequest> list) {
        // Empties the chat contact table and inserts the list, encrypting bank and branch codes.
        // The account number goes into both f0 and f1, and f6 is set to "0" on every row. Per-row
        // insert failures are only logged.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {

            Log.d("warlock_database", "delete Chat Contact from Db " + AppUtils.getTimeStamp());
            db.delete(TBL_I_CHATCONTACT, "", null);

            Log.d("warlock_database", "start insert Chat Contact to Db " + AppUtils.getTimeStamp());
            for (int i = 0; i < list.size(); i++) {
                TransactionRequest item = list.get(i);

                // f0 and f1 both receive the account number; getChatContacts reads it back from
                // f1.
                contentValues.put("f0", item.getAccountNo());
                contentValues.put("f4", RequestEncoder.encryptAes(item.getBankCode(), context));
                contentValues.put("f1", item.getAccountNo());
                contentValues.put("f3", RequestEncoder.encryptAes(item.getBranchCode(), context));
                contentValues.put("f5", item.getAmount());

                contentValues.put("f6", "0");
                contentValues.put("f7", item.getCurrency());
                contentValues.put("f8", item.getMerchantId());
                contentValues.put("f9", item.getTerminalId());
                contentValues.put("f10", item.getRefNumber());
                contentValues.put("f11", item.getTraceNumber());
                contentValues.put("f12", item.getDescription());
                contentValues.put("f2", item.getSessionId());

                long result = db.insert(TBL_I_CHATCONTACT, null, contentValues);
                Log.d("Chat Contact result id ", result + "");
            }
            if (db.isOpen())
                db.close();

            Log.d("warlock_database", "end insert Chat Contact to Db " + AppUtils.getTimeStamp());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<TransactionRequest> getChatContacts() {
        // Builds each TransactionRequest from the columns in the constructor's parameter order:
        // f1, decrypted f4 and f3, f5, f7 to f12, then f2. A change to that constructor's
        // parameters must be mirrored here. Returns null on error.
        List<TransactionRequest> contacts = new ArrayList<TransactionRequest>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            String query = "SELECT  * FROM " + TBL_I_CHATCONTACT;
            Cursor query1 = database.rawQuery(query, null);

            if (query1.moveToFirst()) {
                do {
                    TransactionRequest operatorData = new TransactionRequest(
                            query1.getString(query1.getColumnIndex("f1")),
                            RequestEncoder.decryptAes(query1.getString(query1.getColumnIndex("f4")), context),
                            RequestEncoder.decryptAes(query1.getString(query1.getColumnIndex("f3")), context),
                            query1.getString(query1.getColumnIndex("f5")),
                            query1.getString(query1.getColumnIndex("f7")),
                            query1.getString(query1.getColumnIndex("f8")),
                            query1.getString(query1.getColumnIndex("f9")),
                            query1.getString(query1.getColumnIndex("f10")),
                            query1.getString(query1.getColumnIndex("f11")),
                            query1.getString(query1.getColumnIndex("f12")),
                            query1.getString(query1.getColumnIndex("f2")));

                    contacts.add(operatorData);
                } while (query1.moveToNext());
            }
            database.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getOperatorData, error is ===>>> " + ex.toString());
            contacts = null;
        }
        return contacts;
    }

    public boolean replaceChatSituation(String masterId, String situation) {
        ContentValues contentValues;
        SQLiteDatabase db;
        try {
            // Keeps one row per master id by deleting any existing row before inserting the new
            // value. The delete and insert are separate statements. The database is closed here
            // too; since the helper hands out the same database object, callers that still hold it
            // find it closed afterwards, which the isOpen checks in insertChats and insertChat
            // handle.
            db = this.getWritableDatabase();

            // Deleting Rows
            Log.d("warlock_database", "delete Chat Situation from Db " + AppUtils.getTimeStamp());
            // The delete runs before the insert, so getChatSituation never sees two rows for the
            // same master id.
            db.delete(TBL_I_CHATSITUATION, "f1=? ", new String[]{masterId});

            contentValues = new ContentValues();
            contentValues.put("f1", masterId);
            contentValues.put("f2", situation);

            long result = db.insert(TBL_I_CHATSITUATION, null, contentValues);
            db.close();

            if (result == -1) {
                Log.i("warlock_database", "don't insert in database.");
                return false;
            } else {
                Log.i("warlock_database", "Inserted in database");
                return true;
            }
        } catch (Exception e) {
            Log.i("warlock_database", "don't insert data in database. error is ==>> " + e.toString());
            return false;
        }
    }

    public int getChatSituation(String masterId) {
        SQLiteDatabase database;

        // Returns the last stored message id for the conversation as an int, read from the text
        // column f2. It returns 0 when none is stored or on error, and that makes insertChats
        // accept every message with a positive id.
        try {
            database = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_CHATSITUATION +
                    " WHERE " +
                    "f1 =  ?";

            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(masterId)});
            // Only the first matching row is read; replaceChatSituation keeps at most one per
            // master id.
            if (cursor.moveToFirst()) {
                int situation = cursor.getInt(cursor.getColumnIndex("f2"));
                cursor.close();
                database.close();
                return situation;
            }
            database.close();
            return 0;

        } catch (Exception ex) {
            Log.i("warlock_database", "error in getOperatorData, error is ===>>> " + ex.toString());
            return 0;
        }
    }

    public boolean insertChats(List<Chat> list, String masterId) {
        SQLiteDatabase db;
        ContentValues contentValues;
        // Inserts only messages whose numeric id is above the stored situation, then stores the id
        // of the last inserted message as the new situation. For example, situation 5 and ids 4,
        // 6, 7 insert 6 and 7 and store 7. The list is expected in ascending id order, because
        // lastId is the last one inserted, not the largest.
        try {
            // Read before the write handle is taken, so the filter below compares against the
            // state saved by the previous call.
            int lastOrder = getChatSituation(masterId);
            String lastId = String.valueOf(lastOrder);

            Log.d("warlock_database", "start insert Chats to Db " + AppUtils.getTimeStamp());

            db = this.getWritableDatabase();
            contentValues = new ContentValues();

            for (int i = 0; i < list.size(); i++) {
                Chat item = list.get(i);

                // A non-numeric id makes Integer.valueOf throw. The method then returns false, and
                // messages inserted before it stay stored.
                if (lastOrder < Integer.valueOf(item.getId())) {
                    contentValues.put("f0", item.getId());
                    contentValues.put("f1", masterId);
                    contentValues.put("f2", item.getText());
                    contentValues.put("f3", "1");

                    contentValues.put("f4", item.isSeen());
                    contentValues.put("f5", item.getDateTime());
                    contentValues.put("f6", item.getSenderType());

                    long result = db.insert(TBL_I_CHAT, null, contentValues);
                    // Updated only for inserted messages. If none is newer, lastId keeps the old
                    // situation, and rewriting it below changes nothing.
                    lastId = item.getId();
                    Log.d("Chats result id ", result + "");
                }
            }
            // replaceChatSituation closes the database, so it runs after the last insert and
            // before this method's own close check.
            if (list.size() > 0)
                replaceChatSituation(masterId, lastId);

            if (db.isOpen())
                db.close();

            Log.d("warlock_database", "end insert Chats to Db " + AppUtils.getTimeStamp());
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean insertChat(Chat item, String masterId) {
        SQLiteDatabase db;
        ContentValues contentValues;
        try {

            Log.d("warlock_database", "start insert Chat to Db " + AppUtils.getTimeStamp());

            db = this.getWritableDatabase();
            contentValues = new ContentValues();

            contentValues.put("f0", item.getId());
            contentValues.put("f1", masterId);
            contentValues.put("f2", item.getText());
            contentValues.put("f3", "1");

            contentValues.put("f4", item.isSeen());
            contentValues.put("f5", item.getDateTime());
            contentValues.put("f6", item.getSenderType());

            long result = db.insert(TBL_I_CHAT, null, contentValues);
            Log.d("Chats result id ", result + "");

            // Runs after the insert so the stored situation always names a message that is already
            // in the table.
            replaceChatSituation(masterId, item.getId());

            if (db.isOpen())
                db.close();

            Log.d("warlock_database", "end insert Chats to Db " + AppUtils.getTimeStamp());
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<Chat> getChats(String masterId, int recordId, String offset) {

        // Returns the newest chatPageSize × recordId messages of a conversation in ascending id
        // order. When recordId is 1, messages up to offset are marked read first. Returns null on
        // error.
        if (recordId == 1)
            markChatsRead(masterId, offset);

        List<Chat> response = new ArrayList<Chat>();
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            // The page number multiplies the window rather than skipping rows: with a page size of
            // 20, recordId 2 returns the 40 newest messages, including the 20 from page one.
            int count = Constants.chatPageSize * recordId;    // records page information

            String query = "SELECT * FROM ( ";
            query += "SELECT * FROM " + TBL_I_CHAT +
                  " WHERE " +
                  "f1 =  ?";
            // f0 is TEXT, so without the cast "10" would sort before "9" and the newest messages
            // would be picked wrongly.
            query += " Order by CAST( f0 AS Integer) DESC ";
            query += " LIMIT " + String.valueOf(count) + " )"; // limit

            // The outer query reverses the inner newest-first window, so the result runs oldest to
            // newest.
            query += " Order by CAST( f0 AS Integer) ";       // ascend order

            Cursor query1 = database.rawQuery(query, new String[]{String.valueOf(masterId)});
            if (query1.moveToFirst()) {
                do {
                    Boolean isRead;
                    // f4 was written from a boolean or as "1", so the text "1" marks a seen
                    // message.
                    if (query1.getString(query1.getColumnIndex("f4")).equalsIgnoreCase("1"))
                        isRead = true;
                    else
                        isRead = false;

                    // The values are passed in the Chat constructor's order: sender type, id,
                    // text, date-time, read flag.
                    response.add(new Chat(
                            query1.getInt(query1.getColumnIndex("f6")),
                            query1.getString(query1.getColumnIndex("f0")),
                            query1.getString(query1.getColumnIndex("f2")),
                            query1.getString(query1.getColumnIndex("f5")),
                            isRead));
                } while (query1.moveToNext());

            }
            query1.close();
            database.close();

        } catch (Exception ex) {
            Log.i("warlock_database", "error in getOperatorData, error is ===>>> " + ex.toString());
            response = null;
        }
        return response;
    }

    private int markChatsRead(String masterId, String lastMessageId) {
        // Sets the seen flag f4 to "1" on every message of the conversation whose numeric id is at
        // most lastMessageId. Returns the number of rows changed, or -1 on error. Both sides are
        // cast, so "10" counts as above "9".
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("f4", "1");

            // updating row
            return db.update(TBL_I_CHAT, contentValues, "f1=? AND CAST(f0 AS INTEGER) <= CAST(? AS INTEGER) ",
                    new String[]{masterId, lastMessageId});
        } catch (Exception ex) {
            return -1;
        }
    }


    /////////////////////////////////////////////////////////////////////////////
    /// Banks
    /////////////////////////////////////////////////////////////////////////////

    public List<Bank> getBanks() {

        // Returns every bank as a code (f0) and name (f1) pair. An empty table gives an empty list
        // and an error gives null.
        List<Bank> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_BANK;

            cursor = db.rawQuery(strQuery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Bank bank = new Bank();
                    bank.setCode(cursor.getString(cursor.getColumnIndex("f0")));
                    bank.setName(cursor.getString(cursor.getColumnIndex("f1")));
                    list.add(bank);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean replaceBanks(List<Bank> list) {
        // Empties the bank table and refills it from the list. Per-row insert failures are only
        // logged, and true is returned once the loop ends.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
            db.delete(TBL_I_BANK, "", null);
            Log.d("warlock_database", "start insert Bank to Db " + AppUtils.getTimeStamp());
            for (int i = 0; i < list.size(); i++) {
                Bank item = list.get(i);

                contentValues.put("f0", item.getCode());
                contentValues.put("f1", item.getName());

                long result = db.insert(TBL_I_BANK, null, contentValues);
                Log.d("Bank result id ", result + "");
            }
            if (db.isOpen())
                db.close();

            Log.d("warlock_database", "end insert bank to Db " + AppUtils.getTimeStamp());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /////////////////////////////////////////////////////////////////////////////
    /// Terminals
    /////////////////////////////////////////////////////////////////////////////

    public boolean addTerminal(Terminal item) {
        // Inserts the terminal unless one with the same terminal code (f1) and customer code (f8)
        // exists. On a duplicate it returns false and the stored id is copied into the item.
        if (loadTerminalId(item)) {
            item.setMessage("Exists terminal!!!");
            return false;
        } else {
            item.setMessage("insert terminal");
            return insertTerminal(item);
        }
    }

    private boolean loadTerminalId(Terminal item) {
        // Errors are logged and reported as not found, so addTerminal then attempts an insert.
        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_TERMINAL + " WHERE f1 = ? AND f8 = ?";

            cursor = db.rawQuery(strQuery,
                    new String[]{String.valueOf(item.getTerminalCode()), String.valueOf(item.getCustomerCode())});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item.setId(cursor.getInt(cursor.getColumnIndex("f0")));
                db.close();
                return true;
            }
            db.close();
            return false;
        } catch (Exception ex) {
            Log.i("warlock_database", "error in searchTerminal, error is ===>>> " + ex.toString());
            return false;
        }
    }

    private boolean insertTerminal(Terminal item) {
        // Stores the terminal with the customer code in f8, the column that getTerminals and
        // countTerminals filter on through their acceptorCode argument. The separate acceptor code
        // goes into f2. The new row id, or 0 on failure, is written back with setId.
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("f1", item.getTerminalCode());
            contentValues.put("f2", item.getAcceptorCode());
            contentValues.put("f3", item.getTerminalType());
            contentValues.put("f4", item.getTerminalModel());

            contentValues.put("f5", item.getPosCode());
            contentValues.put("f6", item.getRegDate());
            contentValues.put("f7", item.getTerminalName());
            contentValues.put("f8", item.getCustomerCode());

            contentValues.put("f9", item.getStatusCode());

            long result = db.insert(TBL_I_TERMINAL, null, contentValues);
            db.close();

            if (result == -1) {
                Log.i("warlock_database", "field to insert terminal");
                item.setMessage("Fail to insert terminal, setId with zero (0)");
                item.setId(0);
                return false;
            } else {
                Log.i("warlock_database", "insert terminal with id => " + result);
                item.setMessage("Insert terminal");
                item.setId((int) result);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<Terminal> getTerminals(String acceptorCode) {

        // Returns the terminals whose f8, the customer code, equals the argument. Returns an empty
        // list both when none match and on error.
        List<Terminal> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_TERMINAL + " WHERE f8 = ?";

            cursor = db.rawQuery(query, new String[]{String.valueOf(acceptorCode)});
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    do {
                        Terminal item = new Terminal();
                        item.setId(cursor.getInt(cursor.getColumnIndex("f0")));
                        item.setTerminalCode(cursor.getString(cursor.getColumnIndex("f1")));
                        item.setAcceptorCode(cursor.getString(cursor.getColumnIndex("f2")));
                        item.setTerminalType(cursor.getString(cursor.getColumnIndex("f3")));
                        item.setTerminalModel(cursor.getString(cursor.getColumnIndex("f4")));

                        item.setPosCode(cursor.getString(cursor.getColumnIndex("f5")));
                        item.setRegDate(cursor.getString(cursor.getColumnIndex("f6")));
                        item.setTerminalName(cursor.getString(cursor.getColumnIndex("f7")));

                        item.setStatus(cursor.getString(cursor.getColumnIndex("f9")));
                        list.add(item);
                    } while (cursor.moveToNext());
                }
            }
            db.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getTerminals, error is ===>>> " + ex.toString());
            ex.printStackTrace();
        }
        return list;
    }

    public int countTerminals(String acceptorCode) {
        // Counts terminals with this f8 value by taking the size of the fetched cursor. Returns 0
        // both when none match and on error.
        int counts = 0;

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_TERMINAL + " WHERE f8 = ?";

            cursor = db.rawQuery(query, new String[]{String.valueOf(acceptorCode)});
            counts = cursor.getCount();
            db.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getTerminalsCount, error is ===>>> " + ex.toString());
            ex.printStackTrace();
        }
        return counts;
    }

    /////////////////////////////////////////////////////////////////////////////
    /// Shebas
    /////////////////////////////////////////////////////////////////////////////

    public boolean saveSheba(Sheba item) {
        // A duplicate is a row with the same sheba, customer code and terminal code. On a
        // duplicate the stored id is copied into the item and false is returned.
        if (loadShebaId(item)) {
            item.setMessage("Exists sheba!!!");
            return false;
        } else {
            item.setMessage("insert sheba");
            return insertSheba(item);
        }
    }

    private boolean loadShebaId(Sheba item) {
        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            // All three key columns must match, so the same sheba under another terminal is saved
            // as a new row.
            String strQuery = "SELECT * FROM " + TBL_I_SHEBA + " WHERE f1 = ? AND f6 = ? AND f3 = ?";

            cursor = db.rawQuery(strQuery, new String[]{
                    String.valueOf(item.getSheba()),
                    String.valueOf(item.getCustomerCode()),
                    String.valueOf(item.getTerminalCode())});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item.setId(cursor.getInt(cursor.getColumnIndex("f0")));
                db.close();
                return true;
            }
            db.close();
            return false;
        } catch (Exception ex) {
            Log.i("warlock_database", "error in searchSheba, error is ===>>> " + ex.toString());
            return false;
        }
    }

    private boolean insertSheba(Sheba item) {
        // Stores the sheba with the customer code in f6, the column that getShebas and countShebas
        // filter on. The new row id, or 0 on failure, is written back with setId along with a
        // message.
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("f1", item.getSheba());
            contentValues.put("f2", item.getAcceptorCode());
            contentValues.put("f3", item.getTerminalCode());
            contentValues.put("f4", item.getBank());

            contentValues.put("f5", item.getRegDate());
            contentValues.put("f6", item.getCustomerCode());
            contentValues.put("f7", item.getStatus());

            long result = db.insert(TBL_I_SHEBA, null, contentValues);
            db.close();

            if (result == -1) {
                Log.i("warlock_database", "field to insert sheba");
                item.setMessage("Fail to insert sheba, setId with zero (0)");
                item.setId(0);
                return false;
            } else {
                Log.i("warlock_database", "insert sheba with id => " + result);
                item.setMessage("Insert sheba");
                item.setId((int) result);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<Sheba> getShebas(String groupCode) {

        // Returns the shebas whose f6, the customer code written by insertSheba, equals groupCode.
        // Returns an empty list when none match and on error.
        List<Sheba> list = new ArrayList<>();

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_SHEBA + " WHERE f6 = ?";

            cursor = db.rawQuery(query, new String[]{String.valueOf(groupCode)});
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    do {
                        Sheba item = new Sheba();
                        item.setId(cursor.getInt(cursor.getColumnIndex("f0")));
                        item.setSheba(cursor.getString(cursor.getColumnIndex("f1")));
                        item.setAcceptorCode(cursor.getString(cursor.getColumnIndex("f2")));
                        item.setTerminalCode(cursor.getString(cursor.getColumnIndex("f3")));
                        item.setBank(cursor.getString(cursor.getColumnIndex("f4")));

                        item.setRegDate(cursor.getString(cursor.getColumnIndex("f5")));
                        item.setStatus(cursor.getString(cursor.getColumnIndex("f7")));

                        list.add(item);
                    } while (cursor.moveToNext());
                }
            }
            db.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getShebas, error is ===>>> " + ex.toString());
            ex.printStackTrace();
        }
        return list;
    }

    public int countShebas(String groupCode) {
        // Counts rows with this f6 value by taking the size of the fetched cursor. Returns 0 on
        // error.
        int counts = 0;

        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT * FROM " + TBL_I_SHEBA + " WHERE f6 = ?";

            cursor = db.rawQuery(query, new String[]{String.valueOf(groupCode)});
            counts = cursor.getCount();
            db.close();
        } catch (Exception ex) {
            Log.i("warlock_database", "error in getShebasCount, error is ===>>> " + ex.toString());
            ex.printStackTrace();
        }
        return counts;
    }

    /////////////////////////////////////////////////////////////////////////////
    /// TransactionReports
    /////////////////////////////////////////////////////////////////////////////

    public boolean saveTrnReport(ServerResponse item) {
        // Skips the insert when a report with the same receipt text already exists. In that case
        // loadTrnReportId has put the stored row id into statusCode, and false is returned.
        if (loadTrnReportId(item)) {
            return false;
        } else {
            return insertTrnReport(item);
        }
    }

    public boolean loadTrnReportId(ServerResponse item) {
        // Receipt text (f5) is the only duplicate key for reports. Errors are logged and reported
        // as not found, so saveTrnReport then attempts an insert.
        try {
            Cursor cursor;
            SQLiteDatabase db = this.getReadableDatabase();
            String strQuery = "SELECT * FROM " + TBL_I_TRANSREPORT + " WHERE f5 = ?";

            cursor = db.rawQuery(strQuery, new String[]{String.valueOf(item.getReceiptText())});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item.setStatusCode(cursor.getInt(cursor.getColumnIndex("f0")));
                db.close();
                return true;
            }
            db.close();
            return false;
        } catch (Exception ex) {
            Log.i("warlock_database", "error in searchReport, error is ===>>> " + ex.toString());
            return false;
        }
    }

    private boolean insertTrnReport(ServerResponse item) {
        // Stores a new report with f15 set to 0, so it appears in getTodayTransactions until it is
        // marked viewed. The new row id goes into statusCode, or 0 on failure, with a matching
        // note.
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("f1", item.getFullName());
            contentValues.put("f2", item.getTrackingCode());
            contentValues.put("f3", item.getAccountNumber());
            contentValues.put("f4", item.getDetails());

            contentValues.put("f5", item.getReceiptText());
            contentValues.put("f6", item.getAmount());
            contentValues.put("f7", item.getApprovedCode());
            contentValues.put("f8", item.getReferenceNumber());

            contentValues.put("f9", item.getToken());
            contentValues.put("f10", item.getDateTime());
            contentValues.put("f11", item.getProgressCode());
            contentValues.put("f12", item.getState());

            contentValues.put("f13", item.getPan());
            contentValues.put("f14", item.getBankName());
            // 0 means not yet viewed; markReportViewed changes it to 1.
            contentValues.put("f15", 0);

            long result = db.insert(TBL_I_TRANSREPORT, null, contentValues);
            db.close();

            if (result == -1) {
                Log.i("warlock_database", "field to insert report");
                item.setNote("Fail to insert report, setId with zero (0)");
                item.setStatusCode(0);
                return false;
            } else {
                Log.i("warlock_database", "insert report with id => " + result);
                item.setNote("Insert report");
                item.setStatusCode((int) result);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public void markReportViewed(int id) {
        // Sets f15 to 1 on the row with this id. An id with no row updates nothing but is still
        // logged as updated, and errors are only logged.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("f15", 1);
            db.update(TBL_I_TRANSREPORT, contentValues, "f0 = ?",
                    new String[]{String.valueOf(id)});
            db.close();
            Log.i("warlock_database", "update TrnReportView to  => 1 for id : " + id);

        } catch (Exception e) {
            Log.i("warlock_database", "fail TrnReportView " + e.toString());
            e.printStackTrace();
        }
    }

    public void markReportsViewed(List<ServerResponse> reports) {

        // Uses each report's statusCode as the row id. For reports read by getTodayTransactions or
        // getTrnReports, that field holds f0. Each call opens and closes the database separately.
        for (int i = 0; i < reports.size(); i++) {
            markReportViewed(reports.get(i).getStatusCode());
        }
    }

}
