package io.pelvilin.clientdata;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * SQLite's column types
 */
public enum FieldType {
	INTEGER,
	REAL,
	TEXT,
	BLOB;
	
	/**
	 * Binds a value of this type to the statement; null binds SQL NULL
	 * 
	 * @throws SQLException
	 */
	public void set(PreparedStatement pstmt, int index, Object value) throws SQLException {
		// Checked first, so a null never reaches a cast.
		if(value == null) {
			pstmt.setNull(index, Types.NULL);
			return;
		}
		switch(this) {
			// longValue truncates, e.g. 2.9 binds 2. TEXT takes any object through toString.
			case INTEGER -> pstmt.setLong(index, ((Number) value).longValue());
			case REAL -> pstmt.setDouble(index, ((Number) value).doubleValue());
			case TEXT -> pstmt.setString(index, value.toString());
			case BLOB -> pstmt.setBytes(index, (byte[]) value);
		}
	}
}
