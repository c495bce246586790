package host.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.brilalio.probe.Trace;

/**
 * An application working on an in-process H2 database, inside one traced transaction.
 */
public class JdbcApp {

    @Trace("order-import")
    public void importOrders() throws SQLException {
        // lazy: each row is computed when it is fetched
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:shop;LAZY_QUERY_EXECUTION=TRUE", "sa", "");
        Statement statement = connection.createStatement();
        statement.execute("create alias pause deterministic for 'java.lang.Thread.sleep'");
        statement.execute("create table orders(id int primary key, item varchar(20))");
        PreparedStatement insert = connection.prepareStatement("insert into orders values(?, ?)");
        insert.setInt(1, 1);
        insert.setString(2, "book");
        insert.executeUpdate();
        for (int id = 2; id <= 3; id++) {
            insert.setInt(1, id);
            insert.setString(2, "pen");
            insert.executeUpdate();
        }
        statement.addBatch("update orders set item = upper(item)");
        statement.addBatch("update orders set item = lower(item)");
        statement.executeBatch();
        PreparedStatement select = connection.prepareStatement("select item, pause(id * 3) from orders where id >= ?");
        select.setInt(1, 2);
        ResultSet rows = select.executeQuery();
        for (int row = 0; row < 2 && rows.next(); row++) {
            System.out.println(rows.getString(1));
        }
        rows.close();
        try {
            statement.executeQuery("select nothing from nowhere");
        } catch (SQLException e) {
            System.out.println("bad sql: " + e.getErrorCode());
        }
        connection.close();
    }

    public static void main(String[] args) throws Exception {
        new JdbcApp().importOrders();
    }
}
