/*
 * Creates an in-memory SQLite database and builds a person table from the Person columns. It
 * inserts three people, then selects the name and age of those older than 35, oldest first, and
 * prints each row before closing the connection.
 */
import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.DatabaseLayer.BinaryOperandField;
import io.pelvilin.clientdata.DatabaseLayer.Order;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldType;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

public class Example {

	/**
	 * Columns of the person table; ID is the INTEGER primary key and NAME is the one unique
	 * column.
	 */
	enum Person implements Field {
		ID(FieldType.INTEGER),
		NAME(FieldType.TEXT),
		AGE(FieldType.INTEGER);

		private final FieldType type;

		Person(FieldType type) {
			this.type = type;
		}

		public String getTableName() { return "person"; }
		public String getColumnName() { return name().toLowerCase(); }
		public FieldType getType() { return this.type; }
		public boolean isUnique() { return this == NAME; }
		public boolean isPrimaryKey() { return this == ID; }
	}

	public static void main(String[] args) throws Exception {
		DatabaseLayer db = new DatabaseLayer(DriverManager.getConnection("jdbc:sqlite::memory:"));
		db.createTable("person").fields(List.of(Person.values())).execute();
		// Every row leaves out ID, so the INTEGER primary key takes SQLite's rowid, 1 to 3 here.
		db.insert("person").bulkValuesRaw(List.of(
			Map.of(Person.NAME, "ann", Person.AGE, 30),
			Map.of(Person.NAME, "bob", Person.AGE, 40),
			Map.of(Person.NAME, "cid", Person.AGE, 50))).execute();

		try (
			final ResultSet result = db.select(List.of(Person.NAME, Person.AGE)).from("person")
				.where(List.of(new BinaryOperandField(Person.AGE, ">", 35)))
				.orderBy(Person.AGE, Order.DESC)
				.execute();
		) {
			while(result.next()) {
				// Indexes are 1-based and follow the select list, so 1 is NAME and 2 is AGE; of
				// the three rows only bob and cid pass age > 35.
				System.out.println(result.getString(1) + " " + result.getInt(2));
			}
		}
		db.getConnection().close();
	}
}
