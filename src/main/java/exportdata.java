/*
 * Exports an HBase table to one text file. main runs nine mythread tasks, with ids 1 to 9, on a
 * thread pool that shares one connection built from the static configuration, and each task writes
 * its own part file. Once the pool has terminated, main closes the connection and joins the parts
 * into the report file in id order.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

public class exportdata {

	public static Configuration configuration;


	static {
		configuration = HBaseConfiguration.create();
		configuration.set("hbase.rootdir", "hdfs://hbase-master.example:9000/hbase");
		configuration.set("hbase.cluster.distributed", "true");
		configuration.set("hbase.master", "hdfs://hbase-master.example:60000");
		configuration.set("hbase.zookeeper.quorum", "hbase-master.example,hbase-slave1.example,hbase-slave2.example,hbase-slave3.example,hbase-slave4.example");

	}

	
	public static void main(String[] args) throws IOException, InterruptedException 
	{
		// With an unbounded queue the pool stays at its four core threads, so at most four parts
		// are scanned at once and the rest wait in the queue.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(4,6, 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		HConnection connection = HConnectionManager.createConnection(configuration);
		System.out.println("start: " + new Date());
		for(int i = 1;i<10;i++)
		{
			mythread th = new mythread(i,connection);
			executor.execute(th);
		}
		// No new tasks are accepted, but queued ones still run, so isTerminated turns true only
		// after all nine have finished.
		executor.shutdown();
		while(true)
		{
			if(executor.isTerminated())
			{
				System.out.println("HBase end: " + new Date());
				connection.close();
				System.out.println("end1: " + new Date());
				// merge the part files written by the threads into one file and delete the parts
				String filename = "/nap/report/b0349h245010001-JYLS-20141231.txt";
			    FileOutputStream fos = new FileOutputStream(filename);
			    FileChannel fc_out = fos.getChannel();
				ByteBuffer bufs[] = new ByteBuffer[10];
				for(int i=1;i<10;i++)
				{
					// Part names must match what mythread writes: the report path plus the id. A
					// missing part throws here and ends main.
					RandomAccessFile raf = new RandomAccessFile(filename+i, "r");
				    FileChannel channel = raf.getChannel();
				    // A mapping does not depend on the channel that made it, so closing raf just
				    // below leaves the mapped bytes readable for the merge write.
				    bufs[i] = channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
				    raf.close();
				    File tempfile = new File(filename+i);
				    tempfile.delete();
				}
				// Slot 0 is never filled, so writing slots 1 to 9 joins the parts in id order; one
				// write may stop short (about 2 GiB at most on Linux), so it goes on from the first
				// part left.
				for(int i=1;i<bufs.length;i++)
					while(bufs[i].hasRemaining())
						fc_out.write(bufs, i, bufs.length - i);
			    fc_out.close();
			    fos.close();
			    
			    System.out.println("end2: " + new Date());
			    
			    return;
				
			}
			Thread.sleep(1000);
		}
	}
}
