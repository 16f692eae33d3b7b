/*
 * Abstract ContentProvider base that holds a per-thread in-transaction flag.
 */
package com.galravik.usaclassicrockradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
