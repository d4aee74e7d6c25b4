/*
 * Several getters are aliases of a single field. getGoodName and getDescription return name,
 * getUnit returns unitName, getQuantity returns count, and getUnitPrice returns fee. The id
 * argument is not stored, so no getter returns it.
 */
package bz.itp.PasPay.classes;

/*
 * One row of goods on a factor: name, unit, count and fee; the total is count times fee.
 */
public class FactorItem {
    private String name, unitId, unitName;
    /**
     * Both are long, so the totals are computed in 64-bit arithmetic. For a count of 3 and a fee
     * of 125000, the total is 375000.
     */
    private long count, fee;

    public FactorItem(String id, String name, String unitId, String unitName, long count, long fee) {
        this.name = name;
        this.unitId = unitId;
        this.unitName = unitName;
        this.count = count;
        this.fee = fee;
    }

    public String getName() {
        return name;
    }

    public String getGoodName() {
        return name;
    }

    public String getDescription() {
        return name;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getUnit() {
        return unitName;
    }

    public long getCount() {
        return count;
    }

    public long getQuantity() {
        return count;
    }

    public long getFee() {
        return fee;
    }

    public long getUnitPrice() {
        return fee;
    }

    /**
     * Both total getters compute the same product. A product beyond Long.MAX_VALUE wraps around
     * without an error.
     */
    public long getTotal() {
        return count * fee;
    }

    public long getTotalPrice() {
        return count * fee;
    }
}
