/*
 * Builds one instance of each kind of conflict between the dictionary and the database over three
 * tables. For each one it checks the message, solves it, and then reads the result back from both
 * sides. define() stages the mismatches: TstDictOnly exists only as dictionary rows and TstDbOnly
 * only as a database table. TstBoth exists on both sides but differs in Amount's type, in Extra
 * (database only) and in Missing (dictionary only). The two private helpers flatten
 * information_schema rows and BL_DefColumn rows into one-line strings, so each side is checked
 * with a single assertion.
 */
package org.norrodor.businesslayer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.norrodor.businesslayer.dictionary.manager.Conflict;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.RecordSet;

/**
 * Each kind of conflict between the dictionary and the database, solved.
 */
class ConflictTest extends DataBaseTest {

  @Override
  protected void define() {
    // Dropping first lets a rerun start from the same state; TstDictOnly is dropped too because
    // solving its conflict creates it.
    for (String table : new String[]{"TstDictOnly", "TstBoth", "TstDbOnly"})
      update("DROP TABLE IF EXISTS " + table);
    update("CREATE TABLE TstBoth (ID INT PRIMARY KEY, Amount INT, Extra VARCHAR(15))");
    update("CREATE TABLE TstDbOnly (Code VARCHAR(8) PRIMARY KEY, Price DECIMAL(9,2), Active BOOLEAN)");
    insert("BL_DefTable", "TableName", "TstDictOnly");
    column("TstDictOnly", "ID", 0, DataType.DT_INT, true);
    column("TstDictOnly", "Name", 1, DataType.DT_STRING, false, "Length", 30);
    insert("BL_DefTable", "TableName", "TstBoth");
    column("TstBoth", "ID", 0, DataType.DT_INT, true);
    column("TstBoth", "Amount", 1, DataType.DT_STRING, false);
    column("TstBoth", "Missing", 2, DataType.DT_DATE, false);
  }

  /**
   * Gives name:type followed directly by the key flag, so a key column reads ID:int(11)PRI and any
   * other column reads Name:varchar(30), joined by spaces in ordinal order.
   */
  private String dataBaseColumns(String table) {
    RecordSet rst = query("SELECT COLUMN_NAME, COLUMN_TYPE, COLUMN_KEY FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? ORDER BY ORDINAL_POSITION", table);
    StringBuilder sb = new StringBuilder();
    while (rst.next())
      sb.append(rst.getString(0)).append(':').append(rst.getString(1)).append(rst.getString(2)).append(' ');
    return sb.toString().trim();
  }

  /**
   * Gives name:index,dataType,length,decimals, with ,PK on key rows, in index order; DataType is
   * the stored ordinal, so ID, written as DT_INT, shows 1.
   */
  private String dictionaryColumns(String table) {
    RecordSet rst = query("SELECT ColumnName, ColumnIndex, DataType, Length, Decimals, PrimaryKey FROM BL_DefColumn WHERE TableName=? ORDER BY ColumnIndex", table);
    StringBuilder sb = new StringBuilder();
    while (rst.next())
      sb.append(rst.getString(0)).append(':').append(rst.getInt(1)).append(',').append(rst.getInt(2)).append(',').append(rst.getInt(3))
          .append(',').append(rst.getInt(4)).append(rst.getInt(5) == 1 ? ",PK " : " ");
    return sb.toString().trim();
  }

  @Test
  void eachKindOfConflictIsSolved() {
    // Each pair holds a conflict and the message it must give before it is solved.
    Object[][] conflicts = {
      {Conflict.createConclictNotExistsTableInDb("DEFAULT", "TstDictOnly"), "La tabla 'TstDictOnly' no existe en la base de datos de la conexión 'DEFAULT'"},
      {Conflict.createConclictNotExistsColumnInDb("TstBoth", "Missing"), "En la tabla 'TstBoth' no existe la columna 'Missing' en la base de datos"},
      {Conflict.createConclictNotExistsColumnInDictionary("TstBoth", "Extra"), "En la tabla 'TstBoth' no existe la columna 'Extra' en el diccionario"},
      {Conflict.createConclictDifferentTypesInColumn("TstBoth", "Amount", DataType.DT_STRING, DataType.DT_INT),
        "La columna 'TstBoth.Amount' tiene el tipo 'DT_STRING' en el diccionario y el tipo 'DT_INT' en la base de datos"},
      {Conflict.createConclictNotExistsTableInDictionary("DEFAULT", "TstDbOnly"), "La tabla 'TstDbOnly' de la conexión 'DEFAULT' no existe en el diccionario"},
      {Conflict.createConclictNotExistsSchemaInformation("DEFAULT"), "No existe información sobre la conexión DEFAULT"},
    };
    for (Object[] conflict : conflicts) {
      assertEquals(conflict[1], ((Conflict) conflict[0]).getMessage());
      ((Conflict) conflict[0]).solve();
    }
    // Solving TstDictOnly created the table from its rows: the Length of 30 became varchar(30).
    assertEquals("ID:int(11)PRI Name:varchar(30)", dataBaseColumns("TstDictOnly"));
    // Missing is added at the end as a date column and Extra stays, so the database gains what the
    // dictionary had and loses nothing.
    assertEquals("ID:int(11)PRI Amount:int(11) Extra:varchar(15) Missing:date", dataBaseColumns("TstBoth"));
    // On TstBoth the dictionary takes the database's side: Amount's DataType becomes 1, the value
    // ID was stored with as DT_INT, and Extra is appended at index 3 with Length 15 from
    // varchar(15).
    assertEquals("ID:0,1,0,0,PK Amount:1,1,0,0 Missing:2,7,0,0 Extra:3,0,15,0", dictionaryColumns("TstBoth"));
    // The rows for TstDbOnly come from its table; DECIMAL(9,2) yields Length 7 (the 9 digits less
    // the 2 decimals) and Decimals 2.
    assertEquals("Code:0,0,8,0,PK Price:1,5,7,2 Active:2,6,0,0", dictionaryColumns("TstDbOnly"));
    // The new BL_DefTable row must carry the connection that the conflict named.
    RecordSet rst = query("SELECT ConnectionName FROM BL_DefTable WHERE TableName=?", "TstDbOnly");
    assertTrue(rst.next());
    assertEquals("DEFAULT", rst.getString(0));
  }
}
