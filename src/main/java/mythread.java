/*
 * Exports one slice of table yjbz to a part file. run scans the rows whose keys start with the
 * task's id and builds one comma-separated line per row. It holds all lines in memory, then writes
 * them to the report path with the id appended, which exportdata later merges.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public class mythread extends Thread{

	private static final String uploadPath = "/nap/report/";
	
	private static final String fileName = "b0349h245010001-JYLS-20141231.txt";
	private int id;
	/**
	 * Sets the field order of each line. An absent column still adds a comma, so a row with only
	 * JYJE set gives its key, 19 empty fields, the amount, then 22 more empty fields.
	 */
	private String columnNames[] = {"HXJYLSH","ZJYLSH","BCXH","JYRQ","YXJGDM","NBJGH","JRXKZH","MXKMBH","JYSJ","JZRQ",
			"JZSJ","JYJGMC","JYZH","JYHM","JYXTMC","DFXH","DFJGMC","DFZH","DFHM","JYJE",
			"ZHYE","JDBZ","XZBZ","BZ","YWLX","JYLX","JYQD","JYJZMC","JYJZH","CZGYH",
			"GYLSH","FHGYH","ZY","ZPZZL","ZPZH","FPZZL","FPZH","CBMBZ","SJC","ZHBZ",
			"KXHBZ","CJRQ"};
	private HConnection connection;
	
	public mythread(int id,HConnection conn) {
		this.id = id;
		this.connection = conn;
	}


	@Override
	public void run() {
		List<String> contentList = new ArrayList<>();
		// scan the row keys starting with this thread's id
		String startstr = id+"";
		// '@' sorts just above the digits. So for id 3 the scan covers keys from "3" up to but not
		// including "3@", such as "30" or "3999", but not "3A" or "4".
		String endstr = startstr + "@";
		Scan scan = new Scan();
		scan.setStartRow(startstr.getBytes());
		scan.setStopRow(endstr.getBytes());
		HTableInterface table = null;
		try {
			table = connection.getTable("yjbz");
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		ResultScanner rs = null;
		try {
			rs = table.getScanner(scan);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		for (Result r : rs) {
			String oneline = "";
			String row = null;
			try {
				// The key is decoded as UTF-8, but the column values and the written bytes use the
				// platform default charset.
				row = new String(r.getRow(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			oneline += row;
			for (String column : columnNames) {
				byte[] value = r.getValue("cf".getBytes(), column.getBytes());
				if (value == null) {
					oneline += ",";
				} else {
					oneline += "," + new String(value);
				}
			}
			contentList.add(oneline);
		}
		File file = new File(uploadPath + fileName+id);
		FileOutputStream fos = null;
		FileChannel fc_out = null;
		File fileDir = new File(uploadPath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		try {

			fos = new FileOutputStream(file.getAbsolutePath());
			fc_out = fos.getChannel();

			for (int i = 0; i < contentList.size(); i++) {
				if (contentList.get(i) != null) {
					// Each line ends in CRLF, so records stay one per line where exportdata joins
					// the parts.
					byte temp[] = (contentList.get(i) + "\r\n").getBytes();
					ByteBuffer buf = ByteBuffer.wrap(temp);
					fc_out.write(buf);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Remove the cut-off part, so that exportdata stops on it instead of merging it as whole.
			file.delete();
		} finally {
			try {
				if (fc_out != null)
					fc_out.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		try {
			// Only the table is closed here. exportdata closes the shared connection after the
			// whole pool has terminated.
			table.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
