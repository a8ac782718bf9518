package cn.m4399.operate;

/**
 * The phone number that the user typed for an SMS pay. Readied by the recharge start.
 */
public class PhoneCache {
    private static PhoneCache instance;
    private String phone;

    public static void init() {
        if (instance == null) {
            instance = new PhoneCache();
        }
    }

    /** Null until the recharge start readied it. */
    public static PhoneCache getInstance() {
        return instance;
    }

    public void savePhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
