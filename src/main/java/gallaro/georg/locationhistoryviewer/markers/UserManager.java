/*
 * Keeps the list of signed-in accounts in one private SharedPreferences file. Each user is a
 * "name;id" string in a string set, the user's cookie string sits under a per-id key, and the
 * current user's id sits under its own key. All state is static: currentUserId caches the current
 * id, and the single listener hears every setCurrentUserId call, which adding, renaming and
 * removing a user all reach. removeUser, renameUser, setUserCookies and setCurrentUserId throw
 * IllegalStateException for an unknown id, so addUser saves the entry before making it current.
 */
package gallaro.georg.locationhistoryviewer.markers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.get_data.GoogleLoginActivity;

public class UserManager {
    /*
     * User management --------------------------------------------------------
     */

    private static UserChangeListener listener;
    /**
     * getCurrentUserId trusts this cache only while a user with that id still exists, and only
     * setCurrentUserId writes it.
     */
    private static Integer currentUserId;

    public static ProfileDrawerItem createProfileItem(Context context, int userId) {
        ProfileDrawerItem item = new ProfileDrawerItem();
        String userName = getUserName(context, userId);
        item.withName(userName).withNameShown(true);
        item.withIcon(createAvatarDrawable(userName));
        // The drawer identifier is the user id, so a selected profile maps back to its user.
        item.withIdentifier(userId);

        return item;
    }

    public static Integer parseUserId(String rawEntry) {
        try {
            // Takes the text after the first semicolon of a "name;id" entry. Non-numeric text
            // becomes an IllegalStateException with the parse error as its cause.
            return Integer.parseInt(rawEntry.split(";")[1]);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("The ID couldn't be parsed.", e);
        }
    }

    public static Set<String> getUserNames(Context context) {
        Set<String> entries = getPreferences(context).getStringSet(context.getString(R.string.user_preference_users), null);
        if (entries == null) { return new HashSet<>(); }

        Set<String> names = new HashSet<>();
        for (String entry : entries) {
            // sanitizeName strips semicolons from names, so this split cannot cut a name apart.
            names.add(entry.split(";")[0]);
        }
        return names;
    }

    public static void launchLoginActivity(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, GoogleLoginActivity.class);
                // Runs on the UI thread, so callers may invoke this from a worker thread.
                // REORDER_TO_FRONT brings an existing login activity forward instead of stacking
                // another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(intent, 0);
            }
        });
    }

    public static void removeUser(Context context, Integer id) {
        String name = getUserName(context, id);
        if (name == null) {
            throw new IllegalStateException("This id (" + id + ") doesn't exist!");
        }

        Set<String> entries = getRawUserEntries(context);
        Iterator<String> it = entries.iterator();
        while (it.hasNext()) {
            String entry = it.next();
            if (entry.split(";")[1].equals(id.toString())) {
                it.remove();
            }
        }

        // The edited copy replaces the stored set, and commit writes it synchronously. Saving null
        // cookies then removes the cookie key, because putString with null acts as remove.
        getPreferencesEditor(context).putStringSet(context.getString(R.string.user_preference_users), entries).commit();
        saveUserCookies(context, id, null);

        // With no users left the current id is cleared; otherwise another user becomes current, so
        // the id no longer points at the removed user.
        if (getRawUserEntries(context).size() == 0) {
            setCurrentUserId(context, null);
        } else {
            UserManager.selectFirstUser(context);
        }
    }

    public static void setUserCookies(Context context, Integer id, String cookies) {
        String name = getUserName(context, id);
        if (name == null) {
            throw new IllegalStateException("This id (" + id + ") doesn't exist!");
        }
        if (cookies == null) { return; }

        List<HttpCookie> newCookies = HttpCookie.parse(cookies);

        String existingCookies = getUserCookies(context, id);
        for (HttpCookie cookie : newCookies) {
            // Relies on getUserCookies returning "" rather than null. The name must start the string
            // or follow "; ", so "SID" does not match inside "HSID=".
            int startIndex = ("; " + existingCookies).indexOf("; " + cookie.getName() + "=");
            // startIndex is searched in the string with "; " prepended, and the match itself
            // begins with those two characters, so it equals the name's position in
            // existingCookies. Only cookies already stored get updated; new names are not
            // appended. Example: existing "A=1; SID=2" with cookie SID=9 gives startIndex 5 and no
            // later semicolon, so endIndex is 10 and the result is "A=1; SID=9".
            if (startIndex > -1) {
                int endIndex = existingCookies.indexOf(";", startIndex);
                if (endIndex < 0) {
                    endIndex = existingCookies.length();
                }

                existingCookies = existingCookies.substring(0, startIndex + cookie.getName().length() + 1)
                        + cookie.getValue()
                        + existingCookies.substring(endIndex, existingCookies.length());
            }
        }

        saveUserCookies(context, id, existingCookies);
    }

    public static void addUser(Context context, String name, String cookies) {
        name = sanitizeName(name);

        Set<String> names = getUserNames(context);
        // A clashing name gets a numeric suffix starting at 2: if "Ann" is taken it becomes "Ann
        // 2", and if that is taken too, "Ann 3".
        int counter = 2;
        String nameBase = name;
        while (names.contains(name)) {
            name = nameBase + " " + counter++;
        }


        Set<Integer> ids = getUserIds(context);
        // Existing ids {0, 1, 3} give the new user id 2.
        for (Integer id = 0; ; id++) { // Find the lowest unused ID
            if (!ids.contains(id)) {
                Log.i("USERS", "Creating Account for user '" + name + "' with ID " + id);

                // The entry is saved before the cookies and before setCurrentUserId, which throws
                // for an id that is not yet listed.
                if (!saveUserEntry(context, name, id)) {
                    throw new IllegalArgumentException("Couldn't add user to user list!");
                }
                saveUserCookies(context, id, cookies);

                setCurrentUserId(context, id);
                break;
            }
        }
    }

    public static void setListener(UserChangeListener listener) {
        UserManager.listener = listener;
    }

    private static boolean saveUserEntry(Context context, String name, Integer id) { // returns false if the entry already exists
        Set<String> entries = getRawUserEntries(context);
        // Set.add returns false when the identical "name;id" string is already present, and then
        // nothing is written.
        if (!entries.add(name + ";" + id)) {
            return false;
        }
        getPreferencesEditor(context).putStringSet(context.getString(R.string.user_preference_users), entries).commit();

        return true;
    }

    /**
     * The regex keeps only the first character of each space-separated word. The look-behind
     * spares a character at the start or after a space, and the rest of each word plus one
     * trailing space is deleted, so "Jane Doe" gives "JD". The background color is picked at
     * random on every call.
     */
    public static Drawable createAvatarDrawable(String name) {
        // Create default avatar image from letters in name
        name = name.replaceAll("(?<! |^)[^ ]*+ ?", "");
        return TextDrawable.builder().beginConfig()
                .width(350)
                .height(350)
                .endConfig()
                .buildRect(name, ColorGenerator.MATERIAL.getRandomColor());
    }

    public static String getUserCookies(Context context, Integer id) {
        String key = context.getString(R.string.user_preference_cookie, id);
        // An unknown id and a user without saved cookies both give "".
        return getPreferences(context).getString(key, "");
    }

    public static Set<Integer> getUserIds(Context context) {
        Set<String> entries = getPreferences(context).getStringSet(context.getString(R.string.user_preference_users), null);
        if (entries == null) { return new HashSet<>(); }

        Set<Integer> ids = new HashSet<>();
        for (String entry : entries) {
            // Each id may appear in only one entry; a repeated id throws.
            if (!ids.add(parseUserId(entry))) {
                throw new IllegalStateException("The ID existed twice");
            }
        }
        return ids;
    }

    /*
     * Methods for handling a special message for not logged in users
     * --------------------------------------------------------------
     */

    public static void showNotLoggedInDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                (new AlertDialog.Builder(activity))
                        .setTitle(R.string.not_logged_in_dialog_title)
                        .setMessage(R.string.not_logged_in_dialog_message)
                        .setPositiveButton(R.string.not_logged_in_dialog_log_in, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchLoginActivity(activity);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    public static void renameUser(Context context, Integer id, String newName) {
        String name = getUserName(context, id);
        if (name == null) {
            throw new IllegalStateException("This id (" + id + ") doesn't exist!");
        }

        // The clash check leaves out this user's own current name, so keeping the name changes
        // nothing.
        newName = sanitizeName(newName);

        Set<String> names = getUserNames(context);
        names.remove(name);
        int counter = 2;
        String newNameBase = newName;
        while (names.contains(newName)) {
            newName = newNameBase + " " + counter++;
        }

        Set<String> entries = getRawUserEntries(context);
        // Remove old entry
        Iterator<String> it = entries.iterator();
        while (it.hasNext()) {
            String entry = it.next();
            if (entry.split(";")[1].equals(id.toString())) {
                it.remove();
            }
        }
        // Add new entry
        entries.add(newName + ";" + id);

        getPreferencesEditor(context).putStringSet(context.getString(R.string.user_preference_users), entries).commit();
        // Renaming therefore also makes this user the current one.
        UserManager.setCurrentUserId(context, id); // to trigger on-change listeners
    }

    public static Dialog showRenameDialog(final Context context, final Integer id, String oldName) {
        final EditText editText = new EditText(context);
        editText.setId(10);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setTag(id);
        editText.setText(oldName);
        // Puts the cursor after the old name. oldName must not be null, so the id must exist when
        // the dialog is reached through showRenameDialogForUser.
        editText.setSelection(oldName.length());


        return new AlertDialog.Builder(context)
                .setTitle(R.string.login_user_change_name)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The raw text is passed on; renameUser trims it, strips semicolons and
                        // resolves name clashes.
                        UserManager.renameUser(context, id, editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    public static String getUserName(Context context, Integer id) {
        Set<String> entries = getRawUserEntries(context);

        for (String entry : entries) {
            // Compares the id as text with the part after the semicolon; returns null when no
            // entry matches.
            if (entry.split(";")[1].equals(id.toString())) {
                return entry.split(";")[0];
            }
        }
        return null;
    }

    private static String sanitizeName(String name) {
        // The possessive \s++$ strips trailing whitespace only and leaves leading whitespace.
        // Semicolons go because they separate the name from the id in stored entries.
        name = name.replaceFirst("\\s++$", ""); // remove all spaces at the end of the name
        return name.replaceAll(";", ""); // remove semicolons
    }

    public static Set<String> getRawUserEntries(Context context) {
        Set<String> entries = getPreferences(context).getStringSet(context.getString(R.string.user_preference_users), null);

        if (entries == null) {
            return new HashSet<>();
        } else {
            // Returns a copy because the set from getStringSet must not be modified in place;
            // callers edit the copy and write it back.
            return new HashSet<>(entries);
        }
    }

    public static Dialog showRenameDialogForUser(Context context, Integer userId) {
        return showRenameDialog(context, userId, getUserName(context, userId));
    }

    public static Integer getCurrentUserId(Context context) {
        if (currentUserId != null && UserManager.getUserName(context, currentUserId) != null) {
            return currentUserId;
        }

        // Without a usable cache the stored id is read, with -1 meaning none stored, and the value
        // read is not cached. If nothing is stored, selectFirstUser picks a user, or -1 comes back
        // when there are none.
        int id = getPreferences(context).getInt(context.getString(R.string.user_preference_current_user), -1);

        if (id < 0) {
            id = selectFirstUser(context);
        }
        return id;
    }

    private static void saveUserCookies(Context context, Integer id, String cookies) {
        String key = context.getString(R.string.user_preference_cookie, id);
        getPreferencesEditor(context).putString(key, cookies).commit();
    }

    public static String getCurrentUserCookies(Context context) {
        // With no users the id is -1, for which getUserCookies returns "".
        return UserManager.getUserCookies(context, UserManager.getCurrentUserId(context));
    }

    public static void setCurrentUserId(Context context, Integer userId) {
        if (userId != null && UserManager.getUserName(context, userId) == null) {
            // A null id is allowed and clears the stored current user.
            throw new IllegalStateException("This id (" + userId + ") doesn't exist!");
        }

        (userId != null ?
                getPreferencesEditor(context).putInt(context.getString(R.string.user_preference_current_user), userId) :
                getPreferencesEditor(context).remove(context.getString(R.string.user_preference_current_user))
        ).commit();

        // The cache is updated after the commit and before the listener runs, so a listener that
        // calls getCurrentUserId sees a non-null new id.
        UserManager.currentUserId = userId;

        if (listener != null) {
            listener.onCurrentUserChanged(userId);
        }
    }

    public static String getCurrentUserName(Context context) {
        return getUserName(context, getCurrentUserId(context));
    }

    public static List<IProfile> createDrawerItems(Context context) {
        List<IProfile> result = new ArrayList<>();
        for (Integer id : getUserIds(context)) {
            result.add(createProfileItem(context, id));
        }
        return result;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.user_preference_key), Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    private static Integer selectFirstUser(Context context) {
        Integer userId = -1;
        Set<Integer> ids = UserManager.getUserIds(context);
        if (ids.size() > 0) {
            // HashSet order is unspecified, so "first" is whichever id the set yields first, not
            // necessarily the lowest.
            userId = ids.toArray(new Integer[0])[0];
            UserManager.setCurrentUserId(context, userId);
        }
        // Returns -1 when there are no users, the same "none" value getCurrentUserId uses.
        return userId;
    }

    /*
     * Interfaces -------------------------------------------------------------
     */

    public interface UserChangeListener {
        void onCurrentUserChanged(Integer userId);
    }
}
