/*
 * Nullable record of one battery cycle: start and end times, charge level at each end, and the
 * charge method. toString renders it as one line.
 */
package es.talvera.android.oneclick.pojo.battery;

import es.talvera.android.oneclick.enums.battery.BatteryChargeMethod;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BatteryCycle {

    private Date start;
    private Date end;
    private Integer loadStart;
    private Integer loadEnd;
    private BatteryChargeMethod chargeMethod;

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Integer getLoadStart() {
        return loadStart;
    }

    public void setLoadStart(Integer loadStart) {
        this.loadStart = loadStart;
    }

    public Integer getLoadEnd() {
        return loadEnd;
    }

    public void setLoadEnd(Integer loadEnd) {
        this.loadEnd = loadEnd;
    }

    public BatteryChargeMethod getChargeMethod() {
        return chargeMethod;
    }

    public void setChargeMethod(BatteryChargeMethod chargeMethod) {
        this.chargeMethod = chargeMethod;
    }

    @Override
    public String toString() {

        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
        // pattern gives day/month/year, then time down to milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S");

        final StringBuilder sb = new StringBuilder("BatteryCycle{");
        // A null date is printed as null and never reaches format.
        sb.append("start=").append(start!=null?sdf.format(start):null);
        sb.append(", end=").append(end!=null?sdf.format(end):null);
        // The percent sign is added only for a non-null load: 42 prints as 42%, and null prints as
        // null.
        sb.append(", loadStart=").append(loadStart).append(loadStart !=null?"%":"");
        sb.append(", loadEnd=").append(loadEnd).append(loadEnd !=null?"%":"");
        sb.append(", chargeMethod=").append(chargeMethod);
        sb.append('}');
        return sb.toString();
    }
}
