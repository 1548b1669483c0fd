/*
 * Declares an empty public model class with no fields or methods.
 */
package com.zallavio.wordsinapic.sweden.models;

public class AppLocale {
}
