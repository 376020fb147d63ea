/*
 * Names for shop back-stack entries. UTENSILS and PRODUCTS hold the same string, so both name the
 * same entry.
 */
package com.bridetro.talkingsmeshariki.magazine;

public interface MagazineBackStackEntries {
    public static final String CATEGORIES = "categories";
    public static final String PRODUCTS = "products";
    public static final String ANIMATIONS = "animations";
    public static final String UTENSILS = "products";
    public static final String VOICES = "voices";
    public static final String CARTOONS = "cartoons";
}
