/*
 * Checks the HBase export end to end against a freshly built table. Setup recreates table yjbz
 * with family cf and one row per key, and records the CSV line an export should produce for each
 * row. The column order comes from mythread's private columnNames, so the expected lines follow
 * the order mythread uses. The tests compare the merged report from exportdata.main, and the part
 * written by one mythread, against slices of those lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs exportdata and a single mythread against the local HBase that stubs/hbase/start runs. */
public class ExportdataTest {

	private static final String report = "/nap/report/b0349h245010001-JYLS-20141231.txt";
	// In key order; "31" has only every third column, the last three keys are outside every scan.
	private static final String[] keys = {"1-a", "2", "3", "3-x", "31", "9", "0-x", "3A", "A-1"};
	/**
	 * Filled by fillTable; index k holds the expected line for keys[k].
	 */
	private static final String[] lines = new String[keys.length];

	@BeforeClass
	public static void fillTable() throws Exception {
		Field field = mythread.class.getDeclaredField("columnNames");
		field.setAccessible(true);
		// The instance exists only to read the field, built with id 0 and no connection.
		String[] columns = (String[]) field.get(new mythread(0, null));
		TableName name = TableName.valueOf("yjbz");
		try (HConnection connection = HConnectionManager.createConnection(exportdata.configuration);
				Admin admin = connection.getAdmin()) {
			// A table must be disabled before HBase deletes it; recreating it makes each run start
			// from exactly these rows.
			if (admin.tableExists(name)) {
				admin.disableTable(name);
				admin.deleteTable(name);
			}
			HTableDescriptor table = new HTableDescriptor(name);
			table.addFamily(new HColumnDescriptor("cf"));
			admin.createTable(table);
			try (HTableInterface yjbz = connection.getTable(name)) {
				for (int k = 0; k < keys.length; k++) {
					Put put = new Put(keys[k].getBytes());
					lines[k] = keys[k];
					for (int c = 0; c < columns.length; c++) {
						// For key 31, column 0 gives "31 " plus its name, while column 1 gives ""
						// and so stores no cell.
						String value = keys[k].equals("31") && c % 3 != 0 ? "" : keys[k] + " " + columns[c];
						if (!value.isEmpty()) {
							put.addColumn("cf".getBytes(), columns[c].getBytes(), value.getBytes());
						}
						// An empty value still adds a comma, so each line keeps one field per
						// column.
						lines[k] += "," + value;
					}
					lines[k] += "\r\n";
					yjbz.put(put);
				}
			}
		}
	}

	/**
	 * Half-open range, so linesOf(2, 5) joins the lines of keys 3, 3-x and 31.
	 */
	private static String linesOf(int from, int to) {
		return String.join("", Arrays.copyOfRange(lines, from, to));
	}

	@Test
	public void mainMergesThePartsInIdOrder() throws Exception {
		exportdata.main(new String[0]);
		assertEquals(linesOf(0, 6), new String(Files.readAllBytes(Paths.get(report))));
		for (int id = 1; id < 10; id++) {
			assertFalse(new File(report + id).exists());
		}
	}

	@Test
	public void mainStopsOnAPartCutOffByAFullDisk() throws Exception {
		Files.createDirectories(Paths.get("/nap/report"));
		// Writes to part 3 land on /dev/full, which rejects every write for lack of space.
		Files.createSymbolicLink(Paths.get(report + 3), Paths.get("/dev/full"));
		try {
			assertThrows(FileNotFoundException.class, () -> exportdata.main(new String[0]));
		} finally {
			// Clears the link and any leftover parts so later tests see no stray files.
			for (int id = 1; id < 10; id++) {
				Files.deleteIfExists(Paths.get(report + id));
			}
		}
	}

	@Test
	public void threadExportsTheKeysOfItsDigit() throws Exception {
		try (HConnection connection = HConnectionManager.createConnection(exportdata.configuration)) {
			new mythread(3, connection).run();
		}
		File part = new File(report + 3);
		// Only keys starting with 3 are expected, so 3A is left out.
		assertEquals(linesOf(2, 5), new String(Files.readAllBytes(part.toPath())));
		part.delete();
	}
}
