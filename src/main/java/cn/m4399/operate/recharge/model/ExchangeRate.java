package cn.m4399.operate.recharge.model;

/**
 * What one unit of money buys in the game: rate units named unit.
 */
public class ExchangeRate {
    private final int rate;
    private final String unit;

    public ExchangeRate(int rate, String unit) {
        this.rate = rate;
        this.unit = unit;
    }

    public int getRate() {
        return rate;
    }

    public String getUnit() {
        return unit;
    }
}
