package io.pelvilin.clientdata;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A column of a table. A caller describes the columns of each table as an enum implementing this interface
 */
public interface Field {

	public String getTableName();
	
	public String getColumnName();
	
	public FieldType getType();
	
	public boolean isUnique();
	
	/**
	 * Whether the column is the table's primary key; with the type INTEGER it is the table's rowid
	 */
	public boolean isPrimaryKey();
	
	/**
	 * Every enum already has ordinal(), so an enum implementing this interface need not write it.
	 */
	public int ordinal();
	
	/**
	 * Gets the column's name as table.column
	 * 
	 * @return The full name
	 */
	public default String getFullName() {
		return this.getTableName() + "." + this.getColumnName();
	}
	
	public default String createColumnDefinition() {
		return this.createColumnDefinition(false);
	}
	
	/**
	 * Creates the column definition: its name, its type and its constraints
	 * 
	 * @param withoutConstraints leaves out PRIMARY KEY and UNIQUE, which ALTER TABLE ADD COLUMN refuses
	 * @return The column definition
	 */
	public default String createColumnDefinition(boolean withoutConstraints) {
		// The type's enum name is the SQL type, e.g. "age INTEGER" or "id INTEGER PRIMARY KEY".
		String definition = this.getColumnName() + " " + this.getType().name();
		if(!withoutConstraints && this.isPrimaryKey()) {
			definition += " PRIMARY KEY";
		}
		if(!withoutConstraints && this.isUnique()) {
			definition += " UNIQUE";
		}
		return definition;
	}
	
	/**
	 * The value must suit the type's cast, e.g. a Number for INTEGER and a byte[] for BLOB.
	 */
	public default void setValue(PreparedStatement pstmt, int index, Object value) throws SQLException {
		this.getType().set(pstmt, index, value);
	}
}
