/*
 * Groups one tariff's data for several payment paths: an id and title, an optional Google product
 * block, an SMS price block, and the set of payment methods the tariff allows.
 * Monetization.findSuperTariff calls isPaymentMethodEnabled before it returns a tariff loaded from
 * the database, so a tariff with no added methods is never returned there. Google and Sms are
 * plain mutable holders that are filled through setters.
 */
package net.wellevo.lib;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for simplifying of usage tariffs of different types.
 */
public class SuperTariff {
    private Google google;
    /**
     * Starts non-null so getSms never returns null unless it is set to null; google
     * starts null.
     */
    private Sms sms = new Sms();
    private String tariffId;
    private String title;
    /**
     * A HashSet, so adding the same method twice leaves one entry. It starts empty, so
     * isPaymentMethodEnabled is false for every method until addPaymentMethod runs.
     */
    private Set<PaymentMethod> paymentMethods = new HashSet<PaymentMethod>();

    public void addPaymentMethod(PaymentMethod paymentMethod) {
        paymentMethods.add(paymentMethod);
    }

    public Google getGoogle() {
        return google;
    }

    public Sms getSms() {
        return sms;
    }

    public String getTariffId() {
        return tariffId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Membership test against paymentMethods; a null argument returns false unless null was added.
     */
    public boolean isPaymentMethodEnabled(PaymentMethod paymentMethod) {
        return paymentMethods.contains(paymentMethod);
    }

    public void setGoogle(Google google) {
        this.google = google;
    }

    public void setSms(Sms sms) {
        this.sms = sms;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static class Google {
        private String currency;
        private String googleProductId;

        public String getCurrency() {
            return currency;
        }

        public String getGoogleProductId() {
            return googleProductId;
        }

        public Integer getPrice() {
            return price;
        }

        /**
         * An Integer, so getPrice returns null until setPrice runs, unlike the int fields of Sms,
         * which read 0.
         */
        private Integer price;

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setGoogleProductId(String googleProductId) {
            this.googleProductId = googleProductId;
        }

        public void setPrice(Integer price) {
            this.price = price;
        }
    }

    /**
     * Keeps two prices side by side, userPrice in userCurrency and originalPrice in
     * originalCurrency, plus minPrice and maxPrice bounds. The int fields read 0 until they are
     * set, and nothing here checks that minPrice does not exceed maxPrice or that either price
     * lies between them.
     */
    public static class Sms {
        private Tariff smsTariff;

        // price value for user_currency
        private int userPrice;
        private String userCurrency;

        // price value in original currency
        private int originalPrice;
        private String originalCurrency;

        private int minPrice;
        private int maxPrice;

        public int getMaxPrice() {
            return maxPrice;
        }

        public int getMinPrice() {
            return minPrice;
        }

        public String getOriginalCurrency() {
            return originalCurrency;
        }

        public int getOriginalPrice() {
            return originalPrice;
        }

        public Tariff getSmsTariff() {
            return smsTariff;
        }

        public String getUserCurrency() {
            return userCurrency;
        }

        public int getUserPrice() {
            return userPrice;
        }

        public void setMaxPrice(int maxPrice) {
            this.maxPrice = maxPrice;
        }

        public void setMinPrice(int minPrice) {
            this.minPrice = minPrice;
        }

        public void setOriginalCurrency(String originalCurrency) {
            this.originalCurrency = originalCurrency;
        }

        public void setOriginalPrice(int originalPrice) {
            this.originalPrice = originalPrice;
        }

        public void setSmsTariff(Tariff smsTariff) {
            this.smsTariff = smsTariff;
        }

        public void setUserCurrency(String userCurrency) {
            this.userCurrency = userCurrency;
        }

        public void setUserPrice(int userPrice) {
            this.userPrice = userPrice;
        }
    }
}
