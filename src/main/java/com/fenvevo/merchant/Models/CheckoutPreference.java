/*
 * Describes a checkout option by id, title and keyword list, and maps those keywords to a card
 * reader type. Each keyword check runs on its own, so getReaderType alone decides which reader
 * wins when several keywords are present.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.readerlib.model.ReaderType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CheckoutPreference {

    public static final String KEYWORD_PIN_PLUS = "pin+";
    private static final String KEYWORD_AIR = "air";
    private static final String KEYWORD_MIURA_ADYEN = "miura-adyen";

    private int id;
    private String title;
    private List<String> keywords;

    private Map<String, String> images;

    /**
     * Leaves keywords null; the include checks below then return false, so getReaderType gives
     * CHIPSIG.
     */
    private CheckoutPreference() {
    }

    public CheckoutPreference(int id, String title, String... keywords) {
        this.id = id;
        this.title = title;
        // Arrays.asList gives a fixed-size list backed by the varargs array; passing no keywords
        // yields an empty list.
        this.keywords = Arrays.asList(keywords);
    }

    public int getId() {
        return id;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, String> getImages() {
        return images;
    }

    /**
     * Checks run in a fixed order: "pin+" beats "air", which beats "miura-adyen". For example,
     * keywords {"air", "miura-adyen"} give PINPLUS_AIR, and {} gives CHIPSIG.
     */
    public ReaderType getReaderType() {
        if (includesPinPlusGmx()) {
            return ReaderType.PINPLUS_GMX;
        } else if (includesPinPlusAir()) {
            return ReaderType.PINPLUS_AIR;
        } else if (includesMiuraAdyenReader()) {
            return ReaderType.MIURA_ADYEN_READER;
        }
        return ReaderType.CHIPSIG;
    }

    public boolean includesPinPlusGmx() {
        return keywords != null && keywords.contains(KEYWORD_PIN_PLUS);
    }

    public boolean includesPinPlusAir() {
        return keywords != null && keywords.contains(KEYWORD_AIR);
    }

    public boolean includesMiuraAdyenReader() {
        return keywords != null && keywords.contains(KEYWORD_MIURA_ADYEN);
    }
}
