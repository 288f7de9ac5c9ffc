/*
 * Drives the page-facing local data calls on outer and checks either their return values or the
 * activity's SQLite database directly. Covered are statements and named cursor queries with typed
 * getters, the XML and JSON grid builders, parameters kept in memory or in the Configure table,
 * and the background friend-list loader. The parameter test restarts the app to show which values
 * survive a restart.
 */
package xin.XBM_Browser;

import static android.database.DatabaseUtils.queryNumEntries;
import static android.database.DatabaseUtils.stringForQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalDataTest extends AppPage {
    @Test
    public void queryWalksRowsInEachMode() {
        // SQLExec reports success as a boolean, and a statement on a missing table returns false
        // instead of throwing.
        assertTrue(outer.SQLExec("CREATE TABLE Goods (G_ID INTEGER, G_Name NVARCHAR(32), G_Price REAL)"));
        assertTrue(outer.SQLExec("INSERT INTO Goods VALUES (1, 'Tea', 2.5), (2, 'Milk', 4.25)"));
        assertFalse(outer.SQLExec("INSERT INTO Nothing VALUES (1)"));
        // The query is registered under the name G, and every later cursor call reaches it by that
        // name; ORDER BY fixes the row order that the checks rely on.
        assertTrue(outer.SQLQuery("G", "SELECT * FROM Goods ORDER BY G_ID"));
        assertTrue(outer.MoveToFirst("G"));
        // GetRowValue gives text for every column type, so the integer 1 and the REAL 2.5 come
        // back as the strings "1" and "2.5".
        assertEquals("1", outer.GetRowValue("G", 0, 1));
        assertEquals("Tea", outer.GetRowValue("G", 1, 2));
        assertEquals("2.5", outer.GetRowValue("G", 2, 3));
        assertTrue(outer.MoveToNext("G"));
        // The typed getters return int, String and double; 4.25 is exact in binary, so a delta of
        // 0 is enough.
        assertEquals(2, outer.GetRowValue1("G", 0));
        assertEquals("Milk", outer.GetRowValue2("G", 1));
        assertEquals(4.25, outer.GetRowValue3("G", 2), 0);
        // MoveToNext on the second and last row returns false, which marks the end of the result.
        assertFalse(outer.MoveToNext("G"));
        // After SQLClose the name G no longer resolves: moving returns false and reading returns
        // null instead of throwing.
        outer.SQLClose("G");
        assertFalse(outer.MoveToFirst("G"));
        assertNull(outer.GetRowValue("G", 1, 2));
    }

    @Test
    public void gridersEscapeTextAndRefuseWrongTypeList() {
        outer.SQLExec("CREATE TABLE Note (N_ID INTEGER, N_Text NVARCHAR(64), N_Rate REAL)");
        outer.SQLExec("INSERT INTO Note VALUES (7, 'a<b>&c', 0.5)");
        String sql = "SELECT * FROM Note";
        // In the XML grid, columns become FD_1 to FD_n, lines end with CRLF, and the characters <,
        // > and & in text are written as entities.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<Rowset Type=\"ISF\">\r\n<Row>\r\n<FD_1>7</FD_1>"
                + "\r\n<FD_2>a&lt;b&gt;&amp;c</FD_2>\r\n<FD_3>0.5</FD_3>\r\n</Row>\r\n</Rowset>", outer.GetXmlGrider(sql, "ISF"));
        // The JSON grid leaves <, > and & as they are and writes one bracketed array per row; 7
        // and 0.5 are unquoted while the text is quoted, following one type letter per selected
        // column.
        assertEquals("{\"PageIndex\":0, \"PageCount\":0, \"Grider\":[\r\n[7,\"a<b>&c\",0.5]\r\n]}", outer.GetJsonGrider(sql, "ISF"));
        // The second insert adds text with double quotes and a trailing backslash, plus a row
        // whose text is NULL.
        outer.SQLExec("INSERT INTO Note VALUES (8, 'say \"hi\" \\', 1), (9, NULL, 2)");
        // In JSON, quotes and backslashes are escaped with a backslash and NULL text becomes an
        // empty string; PageIndex and PageCount stay 0.
        assertEquals("{\"PageIndex\":0, \"PageCount\":0, \"Grider\":[\r\n[\"say \\\"hi\\\" \\\\\"],\r\n[\"\"]\r\n]}",
                outer.GetJsonGrider("SELECT N_Text FROM Note WHERE N_ID > 7", "S"));
        // Three columns are selected, so a type list with two or four letters makes both builders
        // return null.
        assertNull(outer.GetXmlGrider(sql, "IS"));
        assertNull(outer.GetJsonGrider(sql, "ISFS"));
    }

    @Test
    public void parametersLiveInMemoryOrInTableConfigure() throws Exception {
        // Mode 0 keeps a value only in memory, while mode 1 writes it to the Configure table, as
        // the direct query below confirms.
        outer.SetParameter(0, "PD_Type", "01");
        outer.SetParameter(1, "PD_Addr", "00:11:22:33:44:55");
        outer.SetParameter(1, "PD_Mode", "1");
        // Setting null in mode 1 leaves the name readable, but as an empty string rather than
        // null.
        outer.SetParameter(1, "PD_Mode", null);
        assertEquals("01", outer.GetParameter(0, "PD_Type"));
        // A value stored with mode 0 cannot be read back through mode 1.
        assertNull(outer.GetParameter(1, "PD_Type"));
        assertEquals("", outer.GetParameter(1, "PD_Mode"));
        assertEquals("00:11:22:33:44:55", stringForQuery(activity.m_xxDatabase, "SELECT CF_Value FROM Configure WHERE CF_Name = 'PD_Addr'", null));
        // A restart drops the mode 0 value, while the mode 1 value survives in the database.
        startApp();
        assertNull(outer.GetParameter(0, "PD_Type"));
        assertEquals("00:11:22:33:44:55", outer.GetParameter(1, "PD_Addr"));
    }

    @Test
    public void userListAddsOnlyNewFriends() throws Exception {
        // A friend that is already stored must keep its name; LoadUserList finishes in the
        // background, so the test waits for the row count to reach 2.
        activity.m_xxDatabase.execSQL("INSERT INTO Friend (MS_User, MS_Name) VALUES (?, ?)", new Object[]{2, "Known"});
        outer.LoadUserList(1);
        waitFor(() -> queryNumEntries(activity.m_xxDatabase, "Friend") == 2);
        assertEquals("Known", stringForQuery(activity.m_xxDatabase, "SELECT MS_Name FROM Friend WHERE MS_User = 2", null));
        // User 3 is the only friend added from the server's list, and its name and text are both
        // filled in.
        assertEquals("王五 仓库", stringForQuery(activity.m_xxDatabase, "SELECT MS_Name || ' ' || MS_Text FROM Friend WHERE MS_User = 3", null));
    }
}
