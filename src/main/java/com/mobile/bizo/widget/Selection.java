package com.mobile.bizo.widget;

/**
 * The text fitter of one selectable list (layers, filters): the rows of the list share one text
 * size.
 */
public class Selection extends TextFitter {
}
