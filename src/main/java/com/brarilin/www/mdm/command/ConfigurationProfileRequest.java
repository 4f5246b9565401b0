/*
 * Parses a property-list payload string into a configuration profile and installs it, either by
 * prompting the user or directly. The constructor keeps a ConfigurationProfile only when
 * PayloadType is "Configuration". install then chooses the prompted or the silent path from the
 * profile's contents and the agent's access rights.
 */
package com.brarilin.www.mdm.command;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.brarilin.www.mdm.profile.ConfigurationProfile;
import com.brarilin.www.mdm.profile.MdmProfile;
import com.brarilin.www.mdmagent.MdmAgent;
import com.brarilin.www.mdmagent.R;

import java.io.File;

public class ConfigurationProfileRequest {
    /**
     * Stays null when parsing fails or the payload is not a configuration profile, and install
     * then returns false.
     */
    public ConfigurationProfile profile = null;
    
    public ConfigurationProfileRequest(String payloadString) {
        try {
            NSDictionary pl = (NSDictionary)XMLPropertyListParser.parse(payloadString.getBytes());
            if (pl.objectForKey("PayloadType").toString().equals("Configuration")) {
                profile = new ConfigurationProfile(pl);
            }
        }
        catch (Exception e) {
            // Any exception while parsing or reading PayloadType is printed here and leaves
            // profile null.
            e.printStackTrace();
        }
    }

    public Boolean install(Context context, String followupProfileServiceRequest) {
        if (profile != null) {
            // Profiles with an MDM or SCEP payload need user consent, and so does any profile when
            // the ADDREMOVE_CONFIGURATION_PROFILES right is absent. For these a pending copy is
            // saved and the user is prompted, with the "updated" text when an installed copy
            // already exists.
            if (profile.containsMdmProfile() || profile.containsScepProfile() || (MdmAgent.getAccessRights() & MdmProfile.ADDREMOVE_CONFIGURATION_PROFILES) == 0) {
                if (profile.PayloadIdentifier != null && profile.PayloadIdentifier.length() > 0) {
                    File f = profile.saveNew(context);
                    if (f != null) {
                        if (ConfigurationProfile.exists(context, profile)) {
                            MdmAgent.promptUserToInstall(profile, R.string.notify_updated_config_profile_available, followupProfileServiceRequest);
                        }
                        else {
                            MdmAgent.promptUserToInstall(profile, R.string.notify_new_config_profile_available, followupProfileServiceRequest);
                        }
                    }
                }
                // Returns false on the prompted path even when a prompt was shown, while the
                // silent path below returns true whether or not install or reinstall succeeded.
                return false;
            }
            else if (ConfigurationProfile.exists(context, profile)) {
                if (profile.reinstall(context)) {
                    // After a successful install, the pending copy is removed and the installed
                    // profile is saved.
                    profile.deleteNew(context);
                    profile.save(context);
                    MdmAgent.notifyUser(profile, true, R.string.notify_updated_config_profile_installed);
                }
            }
            else {
                if (profile.install(context)) {
                    profile.deleteNew(context);
                    profile.save(context);
                    MdmAgent.notifyUser(profile, true, R.string.notify_new_config_profile_installed);
                }
            }

            return true;
        }

        return false;
    }
}
