/*
 * Empty abstract class with no fields or methods, serving only as a common supertype.
 */
package com.dalvivik.android.smarthome.util;

public abstract class BaseModel {
}
