/*
 * Holds one product's descriptive fields, counts and prices for itemized events, built through a
 * fluent Builder that filters out bad counts, prices and currencies. Unset numbers keep the
 * sentinels Integer.MIN_VALUE and Double.MIN_VALUE, which QueryBuilder's addInt and addDouble
 * skip, so encode emits only the fields that were set. isValidFor reports whether the fields a
 * given ItemKind requires are present.
 */
package net.brinenor.tracking.android;

import android.text.TextUtils;
import android.util.Base64;

public class Item {
    /**
     * Each setter returns the same builder for chaining, and build copies the current values into
     * a new Item, so one builder can produce several items.
     */
    public static class Builder {
        private String category1;
        private String category2;
        private String category3;
        private String name;
        private String webSiteUrl;
        private String appUrlScheme;
        private String code;
        private String sku;
        private String explanation;
        private String currency;
        private String largeImageUrl;
        private String smallImageUrl;

        /**
         * Integer.MIN_VALUE and Double.MIN_VALUE mark a number as unset; Double.MIN_VALUE is the
         * smallest positive double, not a negative number, so zero and ordinary prices never
         * collide with it.
         */
        private int stock = Integer.MIN_VALUE;
        private int quantity = Integer.MIN_VALUE;
        private double costPrice = Double.MIN_VALUE;
        private double unitPrice = Double.MIN_VALUE;       
        private double amountPrice = Double.MIN_VALUE;

        public Builder() {}

        public Builder category1(String category1) {
            this.category1 = category1;

            return this;
        }

        public Builder category2(String category2) {
            this.category2 = category2;

            return this;
        }

        public Builder category3(String category3) {
            this.category3 = category3;

            return this;
        }

        public Builder name(String name) {
            this.name = name;

            return this;
        }

        public Builder webSiteUrl(String webSiteUrl) {
            this.webSiteUrl = webSiteUrl;

            return this;
        }

        public Builder appUrlScheme(String appUrlScheme) {
            this.appUrlScheme = appUrlScheme;

            return this;
        }

        public Builder code(String code) {
            this.code = code;

            return this;
        }

        public Builder sku(String sku) {
            this.sku = sku;

            return this;
        }

        public Builder explanation(String explanation) {
            this.explanation = explanation;

            return this;
        }

        /**
         * A currency is stored only if SUPPORTED_CURRENCIES lists it, compared ignoring case but
         * kept as given, so "jpy" is stored as "jpy"; an unsupported, null or empty value is
         * ignored and the earlier value, null by default, stays.
         */
        public Builder currency(String currency) {
            if (Item.isSupportedCurrency(currency)) {
                this.currency = currency;
            }

            return this;
        }

        public Builder largeImageUrl(String largeImageUrl) {
            this.largeImageUrl = largeImageUrl;

            return this;
        }

        public Builder smallImageUrl(String smallImageUrl) {
            this.smallImageUrl = smallImageUrl;

            return this;
        }

        /**
         * Zero is accepted and a negative value is ignored, so stock(-1) leaves the sentinel and
         * the item then fails isValidFor for any kind other than PRICE.
         */
        public Builder stock(int stock) {
            if (stock >= 0) {
                this.stock = stock;
            }

            return this;
        }

        /**
         * Unlike stock, quantity must be above zero; quantity(0) is ignored and leaves the
         * sentinel, which makes the item invalid for ItemKind.PRICE.
         */
        public Builder quantity(int quantity) {
            if (quantity > 0) {
                this.quantity = quantity;
            }

            return this;
        }

        /**
         * Each price setter stores the value only when ConfigLoader.isValidValue accepts it; a
         * rejected value leaves the previous one, or the sentinel, in place.
         */
        public Builder amountPrice(double amountPrice) {
            if (ConfigLoader.isValidValue(amountPrice)) {
                this.amountPrice = amountPrice;
            }

            return this;
        }

        public Builder unitPrice(double unitPrice) {
            if (ConfigLoader.isValidValue(unitPrice)) {
                this.unitPrice = unitPrice;
            }

            return this;
        }

        public Builder costPrice(double costPrice) {
            if (ConfigLoader.isValidValue(costPrice)) {
                this.costPrice = costPrice;
            }

            return this;
        }

        public Item build() {
            return new Item(this);
        }
    }

    /**
     * With the single entry here, any other code leaves the item without a currency and so invalid
     * for every kind.
     */
    private static final String[] SUPPORTED_CURRENCIES = new String[] {
        "JPY"
    };

    private String category1;
    private String category2;
    private String category3;
    private String name;
    private String webSiteUrl;
    private String appUrlScheme;
    private String code;
    private String sku;
    private String explanation;
    private String currency;
    private String largeImageUrl;
    private String smallImageUrl;

    private int stock;
    private int quantity;

    private double amountPrice;    
    private double costPrice;
    private double unitPrice;    

    /**
     * The builder's sentinels carry over unchanged, so unset numbers stay recognisable to
     * isValidFor and to QueryBuilder.
     */
    private Item(Item.Builder builder) {
        this.category1 = builder.category1;
        this.category2 = builder.category2;
        this.category3 = builder.category3;
        this.name = builder.name;
        this.webSiteUrl = builder.webSiteUrl;
        this.appUrlScheme = builder.appUrlScheme;
        this.code = builder.code;
        this.sku = builder.sku;
        this.explanation = builder.explanation;
        this.currency = builder.currency;
        this.largeImageUrl = builder.largeImageUrl;
        this.smallImageUrl = builder.smallImageUrl;

        this.stock = builder.stock;
        this.quantity = builder.quantity;
        this.amountPrice = builder.amountPrice;
        this.costPrice = builder.costPrice;
        this.unitPrice = builder.unitPrice;
    }

    /**
     * Returns true only for a non-empty code that equals an entry ignoring case, e.g. "Jpy"
     * matches while "USD", "" and null do not.
     */
    protected static boolean isSupportedCurrency(String currency) {
        if (!TextUtils.isEmpty(currency)) {
            for (String ic : Item.SUPPORTED_CURRENCIES) {
                if (currency.equalsIgnoreCase(ic)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the query with the same keys and order as toQueryString, then Base64-encodes it
     * without line breaks so the whole item fits in one value. URLEncoder output is plain ASCII,
     * so the default charset used by getBytes does not change the bytes. With only name "A" and
     * sku "S1" set, the query before encoding is "_en=A&_es=S1".
     */
    final String encode()
    {
        StringBuilder qb = new StringBuilder();
        qb.append(new QueryBuilder()
            .addIfNotEmpty("_ec1", this.category1)
            .addIfNotEmpty("_ec2", this.category2)
            .addIfNotEmpty("_ec3", this.category3)
            .addIfNotEmpty("_en", this.name)
            .addIfNotEmpty("_ew", this.webSiteUrl)
            .addIfNotEmpty("_eu", this.appUrlScheme)
            .addIfNotEmpty("_ei", this.code)
            .addIfNotEmpty("_es", this.sku)
            .addIfNotEmpty("_ee", this.explanation)
            .addInt("_est", this.stock)
            .addInt("_eq", this.quantity)
            .addDouble("_ea", this.amountPrice)
            .addDouble("_ecp", this.costPrice)
            .addDouble("_eup", this.unitPrice)
            .addIfNotEmpty("_ecy", this.currency)
            .addIfNotEmpty("_ei1", this.largeImageUrl)
            .addIfNotEmpty("_ei2", this.smallImageUrl)
            .toQueryString()
        );

        return Base64.encodeToString(qb.toString().getBytes(), Base64.NO_WRAP);
    }

    final boolean isValidFor(int kind) {
        boolean valid = true;

        // Every kind needs a non-empty sku and currency and a set unitPrice.
        if (TextUtils.isEmpty(this.sku) || TextUtils.isEmpty(this.currency) || Double.MIN_VALUE == this.unitPrice) {
            valid = false;
        }

        // PRICE also needs quantity and amountPrice, and every other kind, STOCK included, needs
        // stock. For example sku "S1", currency "JPY", unitPrice 100 and stock 5 with no quantity
        // passes for STOCK but fails for PRICE.
        if (kind == ItemKind.PRICE) {
            if (Integer.MIN_VALUE == this.quantity || Double.MIN_VALUE == this.amountPrice) {
                valid = false;
            }
        } else {
            if (Integer.MIN_VALUE == this.stock) {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Performs the same required-field check as the first step of isValidFor.
     */
    private boolean hasMinimumFields() {
        if (TextUtils.isEmpty(this.sku)
                || TextUtils.isEmpty(this.currency)
                || Double.MIN_VALUE == this.unitPrice) {
            return false;
        }

        return true;
    }

    /**
     * Performs the same per-kind count check as the second step of isValidFor.
     */
    private boolean hasValidCount(int kind) {
        if (kind == ItemKind.PRICE) {
            if (Integer.MIN_VALUE == this.quantity || Double.MIN_VALUE == this.amountPrice) {
                return false;
            }
        } else {
            if (Integer.MIN_VALUE == this.stock) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the query before Base64, with the same keys and order as encode, skipping empty
     * strings and sentinel numbers.
     */
    private String toQueryString() {
        return new QueryBuilder()
                .addIfNotEmpty("_ec1", this.category1)
                .addIfNotEmpty("_ec2", this.category2)
                .addIfNotEmpty("_ec3", this.category3)
                .addIfNotEmpty("_en", this.name)
                .addIfNotEmpty("_ew", this.webSiteUrl)
                .addIfNotEmpty("_eu", this.appUrlScheme)
                .addIfNotEmpty("_ei", this.code)
                .addIfNotEmpty("_es", this.sku)
                .addIfNotEmpty("_ee", this.explanation)
                .addInt("_est", this.stock)
                .addInt("_eq", this.quantity)
                .addDouble("_ea", this.amountPrice)
                .addDouble("_ecp", this.costPrice)
                .addDouble("_eup", this.unitPrice)
                .addIfNotEmpty("_ecy", this.currency)
                .addIfNotEmpty("_ei1", this.largeImageUrl)
                .addIfNotEmpty("_ei2", this.smallImageUrl)
                .toQueryString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("category1: ").append(this.category1).append(", ");
        sb.append("category2: ").append(this.category2).append(", ");
        sb.append("category3: ").append(this.category3).append(", ");
        sb.append("name: ").append(this.name).append(", ");
        sb.append("webSiteUrl: ").append(this.webSiteUrl).append(", ");
        sb.append("appUrlScheme: ").append(this.appUrlScheme).append(", ");
        sb.append("code: ").append(this.code).append(", ");
        sb.append("sku: ").append(this.sku).append(", ");
        sb.append("explanation: ").append(this.explanation).append(", ");
        sb.append("stock: ").append(Integer.MIN_VALUE != this.stock ? this.stock : 0).append(", ");
        sb.append("quantity: ").append(Integer.MIN_VALUE != this.quantity ? this.quantity : 0).append(", ");
        sb.append("amountPrice: ").append(Double.MIN_VALUE != this.amountPrice ? this.amountPrice : 0).append(", ");
        sb.append("costPrice: ").append(Double.MIN_VALUE != this.costPrice ? this.costPrice : 0).append(", ");
        sb.append("unitPrice: ").append(Double.MIN_VALUE != this.unitPrice ? this.unitPrice : 0).append(", ");
        sb.append("currency: ").append(this.currency).append(", ");
        sb.append("largeImageUrl: ").append(this.largeImageUrl).append(", ");
        sb.append("smallImageUrl: ").append(this.smallImageUrl).append(", ");
        sb.append("}");

        return sb.toString();
    }

    /**
     * Int constants for the kinds isValidFor tells apart; values returns a clone so callers cannot
     * change VALUES.
     */
    static final class ItemKind {
        public static final int PRICE = 1;
        public static final int STOCK = 2;
        private static final int[] VALUES = new int[]{PRICE, STOCK};

        private static int[] values() {
            return VALUES.clone();
        }

        private ItemKind() {}
    }
}
