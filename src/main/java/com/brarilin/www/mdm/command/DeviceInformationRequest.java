/*
 * Answers a device information command by building a DeviceInformation snapshot and copying the
 * requested public fields into a QueryResponses dictionary. The constructor turns hyphens in each
 * query name into underscores so it matches a Java field. getResponse looks up each field by
 * reflection and turns underscores back into hyphens for the reply key.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.util.Log;

import java.lang.reflect.Field;

public class DeviceInformationRequest extends Request {
    public static final String REQUEST_TYPE = "DeviceInformation";
    private static final String TAG = "DeviceInformationRequest";
    public String[] Queries;

    public DeviceInformationRequest(NSDictionary pl) {
        super(pl);
        NSObject o = commandDictionary.objectForKey("Queries");
        if (o != null) {
        	// The Queries value is read as an array, and each entry's string form becomes one
        	// lookup key, so "DEVICE-NAME" is stored as "DEVICE_NAME".
        	NSObject[] queries = ((NSArray)o).getArray();
        	if (queries != null) {
        		Queries = new String[queries.length];
        		for (int i=0; i<queries.length; i++) {
        			Queries[i] = queries[i].toString().replace("-", "_");
        		}
        	}
        }
    }
    public NSDictionary getResponse(Context context) {
        NSDictionary response;

        if (CommandUUID != null && Queries != null) {
            response = getAcknowledgedResponseDictionary();
            DeviceInformation di = new DeviceInformation(context);

            NSDictionary qr = new NSDictionary();
            for (String key : Queries) {
            	try {
					// getField finds only public fields, so a private one such as TAG is reported
					// as unsupported like any unknown key.
					Field field = di.getClass().getField(key);
					// Only String, NSNumber and Boolean fields are copied and null values are left
					// out, so a field whose access right was not granted does not appear.
					if (field.getType().equals(String.class)) {
						String value = (String) field.get(di);
						if (value != null) {
							qr.put(key.replace("_", "-"), value);
						}
					}
					else if (field.getType().equals(NSNumber.class)) {
						NSNumber value = (NSNumber) field.get(di);
						if (value != null) {
							qr.put(key.replace("_", "-"), value);
						}
					}
					else if (field.getType().equals(Boolean.class)) {
						Boolean value = (Boolean) field.get(di);
						if (value != null) {
							qr.put(key.replace("_", "-"), value.booleanValue());
						}
					}
					
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					Log.d(TAG, "DeviceInformation Query key not supported: " + key);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            
            response.put("QueryResponses", qr);
        }
        else {
            // Without a CommandUUID or Queries the reply is a format error.
            response = this.getCommandFormatErrorResponseDictionary();
        }
        
        return response;
    }
}
