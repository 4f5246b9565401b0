/*
 * Parses a web clip payload from a property-list dictionary into public fields: the URL, the
 * label, three display flags and an optional icon. The readable values are also added to the
 * inherited displayProperties. Outside MdmAgent debug mode, isValid reports the payload as
 * unsupported and install returns false. Nothing here creates a web clip on the device.
 */
package com.brarilin.www.mdm.profile;

import android.content.Context;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;
import com.brarilin.www.util.Log;

public class WebClipProfile extends Profile {
    public static final String TAG = "WebClipProfile";
    public static final String PAYLOAD_TYPE = "com.apple.webClip.managed";

    /**
     * Defaults used when the payload omits the key: full screen and removable on, precomposed off.
     */
    public Boolean FullScreen = true;
    public Boolean IsRemovable = true;
    public Boolean Precomposed = false;
    public String URL ;
    public String Label ;
    public NSData Icon = null;

    public WebClipProfile(NSDictionary payloadContent){
        super(payloadContent);
        Context context = MdmAgent.getContext();

        NSObject obj = payloadContent.objectForKey("FullScreen");
        if (obj != null){
            NSNumber iTemp = new NSNumber(obj.toString());
            // Only a parsed value of 1 gives true, so 0 or 2 give false; the resulting "true" or
            // "false" text is what displayProperties shows.
            FullScreen = iTemp.longValue() == 1? true:false;
            displayProperties.put(context.getString(R.string.FullScreen), FullScreen.toString());
        }

        obj = payloadContent.objectForKey("IsRemovable");
        if (obj != null){
            NSNumber iTemp = new NSNumber(obj.toString());
            IsRemovable = iTemp.longValue() == 1? true:false;
            displayProperties.put(context.getString(R.string.IsRemovable), IsRemovable.toString());
        }

        obj = payloadContent.objectForKey("Precomposed");
        if (obj != null){
            NSNumber iTemp = new NSNumber(obj.toString());
            Precomposed = iTemp.longValue() == 1? true:false;
            displayProperties.put(context.getString(R.string.Precomposed), Precomposed.toString());
        }

        // URL and Label stay null when absent, which makes isValid fail.
        if (payloadContent.objectForKey("URL") != null){
            URL = payloadContent.objectForKey("URL").toString();
            displayProperties.put(context.getString(R.string.URL), URL);
        }

        if (payloadContent.objectForKey("Label") != null){
            Label = payloadContent.objectForKey("Label").toString();
            displayProperties.put(context.getString(R.string.Label), Label);
        }

        obj = payloadContent.objectForKey("Icon");
        if (obj != null){
            // Icon is kept only when the value's class is exactly NSData; any other type leaves it
            // null.
            if (obj.getClass().equals(NSData.class) == true){
                Icon = (NSData) obj;
            }
        }
    }

    /**
     * In debug mode, a true result requires a valid base profile plus a non-empty URL and Label;
     * outside debug mode the result is always false.
     */
    @Override
    public boolean isValid(){

        boolean result = false;
        if (MdmAgent.getDebugMode() == false){
            Log.w(TAG, "Unsupported profile: " + PayloadType + " for Android devices");
        }
        else if ((super.isValid() == true && URL != null && (URL.length() > 0) && Label != null && (Label.length() > 0))){
            result = true;
        }
        else {
            Log.e(TAG, "Invalid profile:" + PayloadType);
        }
        return result;
    }

    /**
     * Returns the debug-mode flag without creating anything on the device.
     */
    @Override
    public boolean install(Context context){

        boolean ret = true;
        if (MdmAgent.getDebugMode() == false){
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean remove(Context context){
        return true;
    }

    /**
     * Always returns 0 without reading either dictionary.
     */
    @Override
    public int merge(NSDictionary profileDict, NSDictionary masterDict) {
        return 0;
    }
}
