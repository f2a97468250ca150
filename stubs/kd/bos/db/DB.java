/* Stand-in of the host platform: runs SQL on an embedded H2 database, one per route key. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Connection connection = connect(route);
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] values = new Object[resultSet.getMetaData().getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = resultSet.getObject(i + 1);
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows.iterator());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Host side: runs a statement with its parameters, such as creating or filling an entry table. */
    public static void execute(DBRoute route, String sql, Object... params) {
        try (Connection connection = connect(route); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
    }
}
