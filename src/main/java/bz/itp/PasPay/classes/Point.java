package bz.itp.PasPay.classes;

/*
 * One GetPointDetails row: title, point and date-time; the row's other fields are passed in
 * and not kept, since nothing reads them.
 */
public class Point {
    private String title, point, dateTime;

    public Point(int id, String title, String point, String field4, String field6, String field7, String dateTime) {
        this.title = title;
        this.point = point;
        this.dateTime = dateTime;
    }

    public String getTitle() {
        return title;
    }

    public String getPoint() {
        return point;
    }

    public String getDateTime() {
        return dateTime;
    }
}
