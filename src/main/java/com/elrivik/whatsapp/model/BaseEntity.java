/*
 * Gives every stored entity a row id, zero until it is saved, and makes each subclass supply its
 * column values.
 */
package com.elrivik.whatsapp.model;

import android.content.ContentValues;

/**
 * A row of a table: its "_id" and the values BaseTable writes.
 */
public abstract class BaseEntity {

	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	protected abstract ContentValues getContentValues();
}
