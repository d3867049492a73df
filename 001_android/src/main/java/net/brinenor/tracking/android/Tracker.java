/*
 * Runs record saves and sends one at a time on a single worker thread that drains a blocking
 * queue. enqueue adds a RecordSaver, optionally followed by the shared sender, and a scheduled
 * ticker adds the sender every dispatch interval. Sends and saves therefore run in the order they
 * were queued. Nothing queued runs until start has been called.
 */
package net.brinenor.tracking.android;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// 直列(non-reentry)に処理を実行します。
final class Tracker {
	private final Context context;
	private Task sender;
	// キューには必ずTaskを入れる
	private LinkedBlockingQueue<Task> queue;
	private ScheduledExecutorService scheduler;
	private ExecutorService worker;
	
	private long dispatchIntervalSeconds;
	
	Tracker(Context context, ConfigLoader loader) {
		this.queue = new LinkedBlockingQueue<Task>();
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
		this.worker = Executors.newSingleThreadExecutor();
		this.context = context;
		// Senderの作成
		this.sender = new EventDispatcher(context, loader);
		
		// Seconds, used as both the initial delay and the period, so with the default of 60 the
		// first scheduled send is queued one minute after start.
		this.dispatchIntervalSeconds = Tracking.dispatchInterval(context);
	}
	
	// EventDispatcherのスケジューラを起動します。
	final void start() {
		// キューの消化処理
		worker.execute(new QueueConsumer());
		
		// 定期的なSenderTickerの実行
		scheduler.scheduleAtFixedRate(
			new SenderTicker(),
			dispatchIntervalSeconds,
			dispatchIntervalSeconds,
			TimeUnit.SECONDS);
	}
	
	final void enqueue(Record record) {
		this.enqueue(record, false);
	}
	
	// Recordをキューにいれます。
	// sendがtrueの場合、送信タスクも続けてキューにいれます。
	final void enqueue(Record record, boolean send) {
		// Recordの保存
		queue.add(new RecordSaver(context, record));
		if (send) {
			// 強制的に送信
			queue.add(sender);
		}
	}

	final class QueueConsumer implements Runnable {
		@Override
		public final void run() {
			while (true) {
				try {
					// BlockingQueue#takeは要すれば無限待機する
					final Task task = queue.take();
					task.execute();
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	final class SenderTicker implements Runnable {
		@Override
		public final void run() {
			queue.add(sender);
		}
	};

}
