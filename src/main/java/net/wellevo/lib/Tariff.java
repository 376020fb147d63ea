/*
 * Describes one price point: an amount in a currency, the same amount in an original currency, and
 * the service number and prefix that go with it. The four-argument constructor sets only currency,
 * amount, serviceNumber and prefix, so amountInOriginalCurrency and originalCurrency stay null
 * until their setters run.
 */
package net.wellevo.lib;

/**
 * Class for specifying of user_price_original and user_currency.
 */
public class Tariff {
    /**
     * Package-private, like currency, prefix and serviceNumber, so classes in net.wellevo.lib can
     * write it directly without calling the setter.
     */
    Integer amount;
    private Integer amountInOriginalCurrency;
    String currency;
    private String originalCurrency;
    String prefix;
    String serviceNumber;

    public Tariff() {
    }

    /**
     * The number argument is stored as serviceNumber.
     */
    public Tariff(String currency, Integer amount, String number, String prefix) {
        this.currency = currency;
        this.amount = amount;
        this.serviceNumber = number;
        this.prefix = prefix;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getAmountInOriginalCurrency() {
        return amountInOriginalCurrency;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOriginalCurrency() {
        return originalCurrency;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setAmountInOriginalCurrency(Integer amountInOriginalCurrency) {
        this.amountInOriginalCurrency = amountInOriginalCurrency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOriginalCurrency(String originalCurrency) {
        this.originalCurrency = originalCurrency;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }
}
