/*
 * Queues messages and shows them one at a time as alerts or toasts through JGTextManager on the
 * current activity. Each queued category and argument bundle is turned into a display bundle by
 * the callback, which is also told how a dialog was closed. A message starts only when the manager
 * is visible, has an activity, is not active and has no message showing. After a dialog closes the
 * next message waits 4000 ms, and a toast frees the slot after its own duration. The queue and the
 * message on screen can be saved to and restored from a Bundle.
 */
package com.meldetec.rutando.rcisneros.JGUtilManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.meldetec.library.extensions.JGTextManager;

import java.util.ArrayDeque;

public class JGMessageManager
{

	/**
	 * Parcel layout is category, then a 1 or 0 flag, then the bundle only when the flag is 1; the
	 * Parcel constructor reads the same order.
	 */
	private static class Message implements Parcelable
	{
		int category;

		Bundle arguments;

		public Message(int category, Bundle arguments)
		{
			this.category = category;
			this.arguments = arguments;
		}

		public Message(Parcel in)
		{
			category = in.readInt();
			if (in.readInt() != 0)
				arguments = in.readBundle(getClass().getClassLoader());
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(category);
			dest.writeInt(arguments != null ? 1 : 0);
			if (arguments != null)
				dest.writeBundle(arguments);
		}

		public static final Creator<Message> CREATOR = new Creator<Message>()
		{

			@Override
			public Message createFromParcel(Parcel source)
			{
				return new Message(source);
			}

			@Override
			public Message[] newArray(int size)
			{
				return new Message[size];
			}
		};
	}

	/**
	 * Returning null from createMessageBundle discards the message and moves on to the next one.
	 */
	public interface MessageCallback
	{
		public Bundle createMessageBundle(Bundle arguments, int category);

		public void onMessageClosed(boolean positiveButtonPressed, Bundle arguments);
	}

	/**
	 * Both button listeners free the slot, report which button was pressed along with the
	 * message's arguments, and schedule the next message 4000 ms later.
	 */
	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			state = 0;
			if (callback != null && current != null)
			{
				callback.onMessageClosed(true, current.arguments);
				current = null;
				handler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						showNextMessage();
					}
				}, 4000);
			}
		}
	};

	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			state = 0;
			if (callback != null && current != null)
			{
				callback.onMessageClosed(false, current.arguments);
				current = null;
				handler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						showNextMessage();
					}
				}, 4000);
			}
		}
	};

	/**
	 * Bound to the main looper, so the delayed next-message runnables run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private Activity activity = null;

	/**
	 * While true, no new message is started.
	 */
	private boolean active = false;

	private boolean visible = false;

	/**
	 * 1 while a message is on screen, 0 when the slot is free.
	 */
	private int state = 0;

	private final ArrayDeque<Message> queue = new ArrayDeque<Message>();

	private Message current = null;

	private MessageCallback callback = null;

	/**
	 * Type 0 shows a one-button alert wired to negativeListener, type 1 shows positive and
	 * negative buttons, and type 2 shows a toast; messageArgs, when present, are passed as format
	 * arguments.
	 */
	private void showCurrentMessage()
	{
		if (current != null && callback != null)
		{
			Bundle messageBundle = callback.createMessageBundle(current.arguments, current.category);
			if (messageBundle != null)
			{
				state = 1;
				String[] args = messageBundle.getStringArray("messageArgs");
				switch (messageBundle.getInt("messageType", 0))
				{
				case 0:
					if (args != null)
						JGTextManager.getInstance().showAlert(messageBundle.getString("messageId", ""), negativeListener, activity, args);
					else
						JGTextManager.getInstance().showAlert(messageBundle.getString("messageId", ""), negativeListener, activity);
					break;
				case 1:
					if (args != null)
						JGTextManager.getInstance().showAlert(messageBundle.getString("messageId", ""), positiveListener, negativeListener, activity, args);
					else
						JGTextManager.getInstance().showAlert(messageBundle.getString("messageId", ""), positiveListener, negativeListener, activity);

					break;
				case 2:
					{
						// 0 is Toast.LENGTH_SHORT, 1 is Toast.LENGTH_LONG
						final int duration = messageBundle.getInt("messageDuration", 1000) > 1000 ? 1 : 0;
						// A duration above 1000 ms selects a long toast. Example: 3500 gives 1 and
						// 1000 gives 0, while the slot is freed after the raw millisecond value.
						if (args != null)
						{
							JGTextManager.getInstance().showMessage(messageBundle.getString("messageId", ""), activity, duration, args);
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									state = 0;
									current = null;
									showNextMessage();
								}
							}, messageBundle.getInt("messageDuration", 1000));
						}
						else
						{
							JGTextManager.getInstance().showMessage(messageBundle.getString("messageId", ""), activity, duration);
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									state = 0;
									current = null;
									showNextMessage();
								}
							}, messageBundle.getInt("messageDuration", 1000));
						}
						break;
					}
				}
			}
			else
			{
				current = null;
				showNextMessage();
			}
		}
	}

	private void showNextMessage()
	{
		// Shares the queue lock with enqueue, which already holds it when it calls in.
		synchronized (queue)
		{
			if (canDisplay() && !isActive() && state == 0 && queue.size() > 0)
			{
				current = queue.pop();
				showCurrentMessage();
			}
		}
	}

	public void enqueue(final int category, final Bundle arguments)
	{
		synchronized (queue)
		{
			// add appends to the tail and pop takes from the head, so messages show in arrival
			// order.
			queue.add(new Message(category, arguments));
			showNextMessage();
		}
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
		showNextMessage();
	}

	public void saveState(Bundle out)
	{
		Message[] msgs = new Message[queue.size()];
		queue.toArray(msgs);
		out.putParcelableArray("messages", msgs);
		// The message on screen is saved alongside the queue so it can be shown again after a
		// restore.
		out.putParcelable("currentMessage", current);
	}

	public void restoreState(Bundle in)
	{
		Parcelable[] msgs = in.getParcelableArray("messages");
		if (msgs != null)
		{
			for (Parcelable msg : msgs)
			{
				queue.add((Message) msg);
			}
		}
		current = (Message) in.getParcelable("currentMessage");
		// The restored message is shown directly, without the visibility, activity and state
		// checks in showNextMessage, and restored messages are appended to whatever is already
		// queued.
		showCurrentMessage();
	}

	public void setCallback(MessageCallback callback)
	{
		this.callback = callback;
	}

	public void setActive(boolean active)
	{
		// Only a real change triggers another attempt to show a queued message.
		if (this.active != active)
		{
			this.active = active;
			showNextMessage();
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public void setVisible(boolean visible)
	{
		if (this.visible != visible)
		{
			this.visible = visible;
			showNextMessage();
		}
	}

	public boolean canDisplay()
	{
		return (visible && activity != null);
	}

}
