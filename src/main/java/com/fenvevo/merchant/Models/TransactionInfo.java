/*
 * Models a transaction's details (card, product list, codes, amounts, currency, status, payment
 * details and installment count) and lets each object travel through an Android Parcel.
 * TransactionInfo, Product and Card each pair a Parcel constructor with writeToParcel. Each pair
 * must read and write the same fields in the same order, since a Parcel stores no field names.
 * Nullable boxed numbers and the product list are written as a presence byte, followed by the
 * value only when it is present. Fields have getters but no setters, and the only declared
 * constructors read from a Parcel.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused,RedundantSuppression")
public class TransactionInfo implements Parcelable {

    public static class Product implements Parcelable {

        String name;
        /**
         * Boxed Double and Integer so a missing price or quantity stays null; the parcel code
         * keeps that null distinct from zero.
         */
        Double price;
        Integer quantity;

        /**
         * Product name
         *
         * @return Name of the product
         */
        public String getName() {
            return name;
        }

        /**
         * Product price
         *
         * @return Price of the product
         */
        public Double getPrice() {
            return price;
        }

        /**
         * Product quantity
         *
         * @return Quantity of this product
         */
        public Integer getQuantity() {
            return quantity;
        }

        @Override
        public String toString() {
            return "Product{" +
                    "name='" + name + '\'' +
                    ", price=" + price +
                    ", quantity=" + quantity +
                    '}';
        }

        protected Product(Parcel in) {
            name = in.readString();
            // A 0 byte means null and no number follows; any other byte means a double (an int for
            // quantity) comes next. Price's flag and value must precede quantity's.
            price = in.readByte() == 0 ? null : in.readDouble();
            quantity = in.readByte() == 0 ? null : in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            // The flag byte goes before the value so the reader knows whether to read a number;
            // e.g. price 4.5 writes 1 then 4.5, while a null price writes only 0.
            if (price == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeDouble(price);
            }
            if (quantity == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeInt(quantity);
            }
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel in) {
                return new Product(in);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };
    }

    /**
     * Card used in the transaction
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static class Card implements Parcelable {

        // Gson fills this field from the JSON key last_4_digits instead of the field name.
        @SerializedName("last_4_digits")
        String last4Digits;
        String type;

        /**
         * Card last four digits
         *
         * @return last four digits of the card
         */
        public String getLast4Digits() {
            return last4Digits;
        }

        /**
         * Card type
         *
         * @return type of the card
         */
        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return "Card{" +
                    "last4Digits='" + last4Digits + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }

        // Reads two strings in the same order writeToParcel writes them; writeString and
        // readString carry a null string through as null.
        protected Card(Parcel in) {
            last4Digits = in.readString();
            type = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(last4Digits);
            dest.writeString(type);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
            @Override
            public Card createFromParcel(Parcel in) {
                return new Card(in);
            }

            @Override
            public Card[] newArray(int size) {
                return new Card[size];
            }
        };
    }

    Card card;
    List<Product> products;
    String transactionCode;
    String foreignTransactionId;
    String merchantCode;
    /**
     * Nullable amounts; each is parceled with its own presence byte, so zero and null stay
     * different.
     */
    Double amount;
    Double tipAmount;
    Double vatAmount;
    String currency;
    String status;
    String paymentType;
    String entryMode;
    /**
     * Nullable installment count, parceled the same way with a presence byte and written last.
     */
    Integer installments;

    /**
     * Card information
     *
     * @return information regarding the card used
     */
    public Card getCard() {
        return card;
    }

    /**
     * Product List
     *
     * @return List of products
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * Transaction Code
     * @return Transaction Code
     */
    public String getTransactionCode() {
        return transactionCode;
    }

    /**
     * Foreign transaction id
     * @return Foreign Transaction id
     */
    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    /**
     * Merchant code used in this transaction
     *
     * @return Merchant code
     */
    public String getMerchantCode() {
        return merchantCode;
    }

    /**
     * Transaction amount
     *
     * @return Transaction amount
     */
    public Double getAmount() {
        return amount;
    }

    /**
     * Tip amount
     *
     * @return Tip amount
     */
    public Double getTipAmount() {
        return tipAmount;
    }

    /**
     * Vat amount
     *
     * @return Vat amount
     */
    public Double getVatAmount() {
        return vatAmount;
    }

    /**
     * Transaction currency
     *
     * @return Transaction Currency Type
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Transaction status
     *
     * @return status description
     */
    public String getStatus() {
        return status;
    }

    /**
     * PaymentType used
     *
     * @return payment type
     */
    public String getPaymentType() {
        return paymentType;
    }

    /**
     * Entry Mode used in this Transaction.
     *
     * @return String value of entry mode
     */
    public String getEntryMode() {
        return entryMode;
    }

    /**
     * Number of installments in this Transaction.
     *
     * @return Integer value of instalments
     */
    public Integer getInstallments() {
        return installments;
    }

    @Override
    public String toString() {
        return "TransactionInfo{" +
                "card=" + card +
                ", products=" + products +
                ", transactionCode='" + transactionCode + '\'' +
                ", foreignTransactionId='" + foreignTransactionId + '\'' +
                ", merchantCode='" + merchantCode + '\'' +
                ", amount=" + amount +
                ", tipAmount=" + tipAmount +
                ", vatAmount=" + vatAmount +
                ", currency='" + currency + '\'' +
                ", status='" + status + '\'' +
                ", paymentType='" + paymentType + '\'' +
                ", entryMode='" + entryMode + '\'' +
                ", installments=" + installments +
                '}';
    }

    protected TransactionInfo(Parcel in) {
        // readValue needs Card's class loader to rebuild the nested Parcelable; a null card
        // written by writeValue reads back as null.
        card = (Card) in.readValue(Card.class.getClassLoader());
        // Only the exact flag 0x01 means a list follows. The list is rebuilt into a fresh
        // ArrayList using Product's class loader, so an empty list stays empty and a null list
        // stays null.
        if (in.readByte() == 0x01) {
            products = new ArrayList<>();
            in.readList(products, Product.class.getClassLoader());
        } else {
            products = null;
        }
        transactionCode = in.readString();
        foreignTransactionId = in.readString();
        merchantCode = in.readString();
        // The three amounts are read in the fixed order amount, tip, VAT, each as a flag byte and
        // then a double only when the flag is non-zero.
        amount = in.readByte() == 0 ? null : in.readDouble();
        tipAmount = in.readByte() == 0 ? null : in.readDouble();
        vatAmount = in.readByte() == 0 ? null : in.readDouble();
        currency = in.readString();
        status = in.readString();
        paymentType = in.readString();
        entryMode = in.readString();
        // Installments come last. A field added to one method must be added at the same position
        // in the other, or every later read is misaligned.
        installments = in.readByte() == 0 ? null : in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the object's type so that readValue can rebuild either a Card or a null.
        dest.writeValue(card);
        // A null list writes only the 0x00 flag; a non-null one writes 0x01 and then writeList,
        // which stores each Product through its own writeToParcel.
        if (products == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(products);
        }
        dest.writeString(transactionCode);
        dest.writeString(foreignTransactionId);
        dest.writeString(merchantCode);
        // E.g. amount 12.5, tip null and VAT 2.0 are written as 1, 12.5, 0, 1, 2.0.
        if (amount == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(amount);
        }
        if (tipAmount == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(tipAmount);
        }
        if (vatAmount == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(vatAmount);
        }
        dest.writeString(currency);
        dest.writeString(status);
        dest.writeString(paymentType);
        dest.writeString(entryMode);
        if (installments == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(installments);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<TransactionInfo> CREATOR = new Parcelable.Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in);
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
