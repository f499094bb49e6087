package com.obterex.sdk.payment.thirdparty.util;

/**
 * The third-party order being paid: the chosen gateway's name, the address of its payment page and
 * the through cargo that the payment carries back to the game.
 */
public class OrderContext {
    private static final OrderContext instance = new OrderContext();

    private String orderName;
    private String redirectUrl;
    private String throughCargo;

    public static OrderContext getInstance() {
        return instance;
    }

    public void setOrder(String orderName, String redirectUrl, String throughCargo) {
        this.orderName = orderName;
        this.redirectUrl = redirectUrl;
        this.throughCargo = throughCargo;
    }

    public String getOrderName() {
        return orderName;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getThroughCargo() {
        return throughCargo;
    }
}
