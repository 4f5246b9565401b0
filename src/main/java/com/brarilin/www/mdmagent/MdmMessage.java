/*
 * Keeps notification messages and updates as small text files in the app's private files
 * directory, one file per instance. Files are named by creation time in milliseconds plus a
 * .message or .update extension. The four-argument constructor writes the file at once; markRead
 * rewrites it, and delete removes it and cancels any pending notification. loadAll reads every
 * file matching a filter, deletes those older than MdmAgent.mMaxMessageAge, sorts newest first and
 * deletes any beyond MAX_MESSAGES. Each file holds the notification id, formatted date and status
 * on one line apiece, then the message text, which may span lines.
 */
package com.brarilin.www.mdmagent;

import android.app.NotificationManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MdmMessage implements Serializable
{
	private static final String TAG = "MdmMessage";
	private static final String NEW_MESSAGE = "new_message";
	private static final String READ_MESSAGE = "read_message";
	
    /**
     * Cap applied by loadAll; the oldest messages beyond it are deleted from disk.
     */
    private static int MAX_MESSAGES = 500;
    
    /**
     * Captured once at class load; stringForDate applies it to the formatter on every call.
     */
    static TimeZone mTimeZone;
    
    static
    {
    	mTimeZone = TimeZone.getDefault();
    }
    /**
     * Minute precision only, so a reloaded date can be up to a minute earlier than creation;
     * sorting uses file names, not these dates. The formatter is a shared SimpleDateFormat, which
     * is not thread-safe.
     */
    static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.US);

    public File file = null;
    public Integer notificationId = null;
    public Date date = null;
    public String message = null;
    public String dateTimeString = null;
    public String status = null;
    public boolean read = false;
    public boolean selected = false;
	
	/**
	 * Used by load, which fills the fields itself; no file is written.
	 */
	public MdmMessage() {}

    public MdmMessage(Context context, int notificationId, String message, boolean isMessage) {
        this.notificationId = notificationId;
        this.message = message;
        this.date = new Date();
        dateTimeString = MdmMessage.stringForDate(date);
        status = NEW_MESSAGE;
        read = false;
        selected = false;
        
        // The extension decides which loader returns this entry: .message for loadAllMessages,
        // .update for loadAllUpdates.
        saveNew(context, isMessage ? ".message" : ".update");
    }

    private File saveNew(Context context, String extension) {
        Long dateLong = date.getTime();
 		// A creation time of 1000 ms with isMessage false gives the file name "1000.update".
 		String filename = dateLong.toString() + extension;
 		file = context.getFileStreamPath(filename);
		return save(context);
	}
	
	/**
	 * The line order written here must match the order load reads. On IOException it returns null
	 * and the field keeps the old file.
	 */
	private File save(Context context) {
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
			bufferedWriter.write(notificationId.toString()); bufferedWriter.newLine();
			bufferedWriter.write(dateTimeString); bufferedWriter.newLine();
			bufferedWriter.write(status); bufferedWriter.newLine();
			// Written last with no trailing newline, so load can join every remaining line back
			// into the text.
			bufferedWriter.write(message);
			bufferedWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}			
		return file;
	}
	
	public void markRead(Context context) {
		// An id of 0 means no notification is pending; resetting it to 0 below stops a later
		// delete from cancelling again.
		if (notificationId != 0) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notificationId);
		}
		status = READ_MESSAGE;
		notificationId = 0;
		read = true;
		save(context);
	}
	
	public boolean delete(Context context) {
		// The null check matters because load calls delete on files whose id line failed to parse,
		// which leaves notificationId null.
		if (notificationId != null && notificationId != 0) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notificationId);
		}
		boolean deleted = file.delete();
		if (deleted) {
			file = null;
		}
		return deleted;
	}
	
	public static MdmMessage load(Context context, String filename) {
		// The name is resolved inside the app's private files directory.
		File file = context.getFileStreamPath(filename);
		return load(context, file);
	}
	
	/**
	 * Returns null for a missing file or a corrupt one, and deletes corrupt files. A first line of
	 * "abc" throws NumberFormatException, and a missing status line makes status.equals throw;
	 * both are caught, the file is deleted and null is returned.
	 */
	public static MdmMessage load(Context context, File messageFile) {
		
		MdmMessage message = null;
		
		if (messageFile.exists()) {
			FileReader reader;
			
			try {
				reader = new FileReader(messageFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
			
			message = new MdmMessage();
			message.file = messageFile;
			
	        BufferedReader bufferedReader = new BufferedReader(reader);
	        
			try {
				message.notificationId = Integer.valueOf(bufferedReader.readLine());
				message.dateTimeString = bufferedReader.readLine();
				message.status = bufferedReader.readLine();
				message.message = bufferedReader.readLine();				
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					message.message += "\n" + line;
				}
				message.read = message.status.equals(READ_MESSAGE);
				message.selected = false;				
			} catch (Exception e) {
				e.printStackTrace();
				message.delete(context);
				try {
					reader.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				return null;
			}
			
			// Null if the stored date does not parse, in which case loadAll keeps the message
			// whatever its age.
			message.date = MdmMessage.dateForString(message.dateTimeString);
			
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return message;
	}

	private static class MessageFilenameFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".message");
		}
	}

	private static class UpdateFilenameFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".update");
		}
	}

	/**
	 * Sorts newest first by comparing file names as strings, which matches time order while the
	 * millisecond timestamps have the same number of digits.
	 */
	static class DescendingComparator implements Comparator 
	{
		@Override
		public int compare(Object message1, Object message2) {
			String fileName1 = ((MdmMessage) message1).file.getName();
			String fileName2 = ((MdmMessage) message2).file.getName();
			return fileName2.compareTo(fileName1);
		}
	}

	public static ArrayList<MdmMessage> loadAll(Context context, FilenameFilter filter) {
		
		File directory = context.getFilesDir();
        File[] messageFiles = directory.listFiles(filter);
        ArrayList<MdmMessage> messages = new ArrayList<MdmMessage>();
        if (messageFiles.length > 0) {
        	Date now = new Date();
	        for (File messageFile : messageFiles) {
	        	MdmMessage message = MdmMessage.load(context, messageFile);
	        	if (message != null) {
	        		// A max age of 0 or less turns expiry off. With a max age of 86,400,000 ms, a
	        		// two-day-old message has age 172,800,000, so its file is deleted and it is
	        		// not returned.
	        		if (MdmAgent.mMaxMessageAge > 0 && message.date != null) {
	        			long age = now.getTime() - message.date.getTime();
	        			if (age < MdmAgent.mMaxMessageAge) {
	        				messages.add(message);
	        			} else {
	        				message.file.delete();
	        			}
	        		} else {
	        			messages.add(message);
	        		}
	        	}
	        }
        }

        int nMessages = messages.size();
        if (nMessages > 1) {
	        DescendingComparator c = new DescendingComparator();
	        Collections.sort(messages, c);
	        
	        // With 503 messages, indexes 502, 501 and 500, the three oldest, are removed and their
	        // files deleted; walking from the end keeps the lower indexes valid.
	        if (nMessages > MdmMessage.MAX_MESSAGES) {
	        	for (int i = nMessages - 1; i >= MdmMessage.MAX_MESSAGES; i--) {
	        		MdmMessage message = messages.get(i);
	        		messages.remove(i);
	        		message.file.delete();
	        	}
	        }
        }
        return messages;
	}
	
	public static ArrayList<MdmMessage> loadAllMessages(Context context) {
		return loadAll(context, new MessageFilenameFilter());
	}


	public static ArrayList<MdmMessage> loadAllUpdates(Context context) {
		return loadAll(context, new UpdateFilenameFilter());
	}

	/**
	 * Inverse of dateForString; both use the same pattern.
	 */
	static String stringForDate(Date date) {
		mDateFormat.setTimeZone(mTimeZone);
		return mDateFormat.format(date);
	}

	/**
	 * Returns null rather than throwing when the text does not match the pattern.
	 */
	static Date dateForString(String dateTimeString) {
		Date date;
		try {
			date = mDateFormat.parse(dateTimeString);
		} catch (ParseException e) {
			e.printStackTrace();
			date = null;
		}
		return date;
	}

}
