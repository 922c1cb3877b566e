/*
 * A stand-in for the platform app's (com.cydetra.v5game) account provider, authority
 * com.cydetra.v5gameprovider, for the SDK's tests and the example game. It keeps the saved accounts in
 * memory, as the SDK uses them: query content://com.cydetra.v5gameprovider/user/act gives the active account,
 * /user/list all accounts (_id, code, name, password, state, savepassword); an insert adds or replaces an
 * account by code (an active one makes the others inactive); update of /user/delete with "code=?" removes
 * that code. Register it with Robolectric.setupContentProvider(PlatformProviderStandIn.class, AUTHORITY).
 */
package com.cydetra.gamesdk.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlatformProviderStandIn extends ContentProvider {

	public static final String AUTHORITY = "com.cydetra.v5gameprovider";
	private static final String[] COLUMNS = {"_id", "code", "name", "password", "state", "savepassword"};

	private final Map<String, Object[]> rows = new LinkedHashMap<>();
	private long lastId;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (!"/user/act".equals(path) && !"/user/list".equals(path)) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : rows.values()) {
			if ("/user/list".equals(path) || (Integer) row[4] == 1) {
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String code = values.getAsString("code");
		if (code == null || !uri.getPath().startsWith("/user")) {
			return null;
		}
		Object[] old = rows.get(code);
		int state = flag(values.get("state"));
		if (state == 1) {
			for (Object[] row : rows.values()) {
				row[4] = 0;
			}
		}
		long id = old == null ? ++lastId : (Long) old[0];
		String name = values.containsKey("name") ? values.getAsString("name") : old == null ? null : (String) old[2];
		rows.put(code, new Object[] {id, code, name, values.getAsString("password"), state, flag(values.get("savepassword"))});
		return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/user"), id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if ("/user/delete".equals(uri.getPath()) && "code=?".equals(selection) && selectionArgs != null && selectionArgs.length == 1) {
			return rows.remove(selectionArgs[0]) == null ? 0 : 1;
		}
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The SDK passes state as a Boolean and savepassword as "1"/"0"; both are kept as 1/0. */
	private static int flag(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		} else if (value instanceof Number) {
			return ((Number) value).intValue() != 0 ? 1 : 0;
		}
		return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString())) ? 1 : 0;
	}
}
