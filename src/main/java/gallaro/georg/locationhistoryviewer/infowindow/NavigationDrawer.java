/*
 * Builds the side drawer for a host activity: an account header listing stored users plus add and
 * manage entries, and a menu whose item identifiers are dispatched to DrawerHost callbacks or used
 * to start activities. The constructor only checks and stores the activity. buildDrawer must then
 * be called to create accountHeader and drawer, building the header first because the drawer
 * embeds it. The header registers a UserManager listener that syncs its profiles with the stored
 * users, clears the timeline cache and refreshes the map on each user change. showUserDialog opens
 * a per-user management dialog and records its user in shownUserId while it is visible.
 */
package gallaro.georg.locationhistoryviewer.infowindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.DrawerBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import gallaro.georg.locationhistoryviewer.Export.ExportActivity;
import gallaro.georg.locationhistoryviewer.MapsActivity;
import gallaro.georg.locationhistoryviewer.R;
import gallaro.georg.locationhistoryviewer.Settings.SettingsActivity;
import gallaro.georg.locationhistoryviewer.markers.AppLinks;
import gallaro.georg.locationhistoryviewer.markers.UserManager;
import gallaro.georg.locationhistoryviewer.timeline.TimelineRequest;

public class NavigationDrawer {

    private Activity activity;

    /**
     * Registers the user-change listener, picks a random header background, builds the header with
     * one profile per stored user followed by the add and manage entries, and marks the current
     * user active. The listener reads the accountHeader field, which is assigned only after this
     * method returns, so it relies on user changes arriving after buildDrawer has finished.
     */
    private AccountHeader buildAccountHeader() {
        UserManager.setListener(new UserManager.UserChangeListener() {
            @Override
            public void onCurrentUserChanged(Integer currentId) {

                // Works on a copy so profiles can be removed from the header during the loop.
                List<IProfile> existingEntries = new ArrayList<>(accountHeader.getProfiles());
                Set<Integer> existingIds = new HashSet<>();

                // For each user profile: remove it if UserManager no longer has a name for its id,
                // rename it and rebuild its avatar if the stored name changed, and record its id
                // as already shown.
                for (IProfile profile : existingEntries) {
                    //the add/manage entries use ids beyond the int range
                    if (profile.getIdentifier() > Integer.MAX_VALUE)
                        continue;

                    String name = UserManager.getUserName(activity, (int) profile.getIdentifier());
                    if (name != null) {
                        existingIds.add((int) profile.getIdentifier());
                        if (!profile.getName().getText().equals(name)) {
                            //entry has been updated
                            profile.withName(name);
                            profile.withIcon(UserManager.createAvatarDrawable(name));
                            NavigationDrawer.this.accountHeader.updateProfile(profile);
                        }
                    } else { //user has been removed
                        NavigationDrawer.this.accountHeader.removeProfile(profile);
                    }
                }
                Set<Integer> storedIds = UserManager.getUserIds(activity);
                // Stored ids not yet shown get new profiles. For example, stored {1, 2, 3} with
                // shown {1, 2} adds a profile for 3 only.
                Set<Integer> createNewProfilesForIds = new HashSet<>(storedIds);
                createNewProfilesForIds.removeAll(existingIds);

                for (Integer newId : createNewProfilesForIds) {
                    // Inserting at size minus 2 puts the new user just before the add and manage
                    // entries, which stay last. With users 1 and 2 shown, the list holds 4
                    // entries, so the new profile goes in at index 2.
                    NavigationDrawer.this.accountHeader.addProfile(
                            UserManager.createProfileItem(activity, newId.intValue()),
                            NavigationDrawer.this.accountHeader.getProfiles().size() - 2);
                }

                // A null id leaves the active profile as it is. Passing false keeps the header's
                // profile-changed listener from firing, so this does not call setCurrentUserId
                // again.
                if (currentId != null)
                    NavigationDrawer.this.accountHeader.setActiveProfile(currentId.intValue(), false);

                // Clears TimelineRequest's cache before asking MapsActivity to redraw; other hosts
                // only get the cache cleared.
                TimelineRequest.clearCache();
                if (activity instanceof MapsActivity) ((MapsActivity) activity).refreshMap();
            }
        });

        // Picks one drawable at random from the header image array. The TypedArray is recycled
        // once the drawable has been taken from it.
        TypedArray headerImgs = activity.getResources().obtainTypedArray(R.array.header_img_array);
        Drawable backgroundDrawable = headerImgs.getDrawable(
                new Random().nextInt(headerImgs.length()));
        headerImgs.recycle();

        AccountHeaderBuilder builder = new AccountHeaderBuilder()
                .withActivity(activity)
                .withHeaderBackground(backgroundDrawable)
                .addProfiles(buildAccountItems());
        builder.withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
            @Override
            public boolean onProfileChanged(View view, IProfile iProfile, boolean current) {
                // Only profiles that are also drawer items are handled. Every branch returns
                // false, leaving the event unconsumed for the header's default handling.
                if (!(iProfile instanceof IDrawerItem))
                    return false;
                // The add entry opens login and the manage entry opens the dialog for the current
                // user. Any other profile that isn't already current becomes the current user.
                if (iProfile.getIdentifier() == 2147483648L) {
                    UserManager.launchLoginActivity(activity);
                } else if (iProfile.getIdentifier() == 2147483649L) {
                    showUserDialog(UserManager.getCurrentUserId(activity).intValue());
                } else if (UserManager.getCurrentUserId(activity).intValue() != iProfile.getIdentifier()) {
                    try {
                        // An IllegalStateException here is only printed, and the current user
                        // stays as it was.
                        UserManager.setCurrentUserId(activity, (int) iProfile.getIdentifier());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        AccountHeader header = builder.build();
        // Selects the stored current user's profile; getCurrentUserId must not return null here,
        // since the result is unboxed.
        header.setActiveProfile(UserManager.getCurrentUserId(activity).intValue());
        return header;
    }

    public AccountHeader accountHeader;
    public Drawer drawer;

    /**
     * The activity must implement DrawerHost because menu clicks cast it to that interface, so the
     * check fails at construction instead of on the first click.
     */
    public NavigationDrawer(Activity activity) {
        if (!(activity instanceof DrawerHost)) {
            throw new IllegalArgumentException("activity argument needs to implement DrawerHost");
        }

        this.activity = activity;
    }

    /**
     * The two fixed entries use identifiers one and two past Integer.MAX_VALUE, so they can't
     * clash with int user ids. The sync loop skips them and the header listener matches them. They
     * are appended after the users' items so they stay last.
     */
    private IProfile[] buildAccountItems() {
        ProfileSettingDrawerItem addAccountItem = new ProfileSettingDrawerItem()
                .withName(activity.getString(R.string.drawer_account_add_account))
                .withDescription(activity.getString(R.string.drawer_account_add_account_desc))
                .withIcon(R.drawable.ic_add_black_24dp)
                .withIdentifier(2147483648L);

        ProfileSettingDrawerItem manageAccountItem = new ProfileSettingDrawerItem()
                .withName(activity.getString(R.string.drawer_account_manage_account))
                .withIcon(R.drawable.ic_settings_black_24dp)
                .withIdentifier(2147483649L);

        // The list returned by UserManager is appended to, so it must be modifiable.
        List<IProfile> items = UserManager.createDrawerItems(activity);
        items.add(addAccountItem);
        items.add(manageAccountItem);
        return items.toArray(new IProfile[0]);
    }

    /**
     * Must be called before accountHeader or drawer is used, because both stay null until then.
     */
    public void buildDrawer() {
        this.accountHeader = buildAccountHeader();

        // Identifiers group the items: 1 for the date, 11 to 13 for map display, 21 to 25 for app
        // actions and 31 for export. The click listener dispatches on these values, so a change
        // here must be matched there. Non-selectable items act as buttons and don't stay
        // highlighted.
        PrimaryDrawerItem dateItem = new PrimaryDrawerItem()
                .withIdentifier(1L)
                .withName(R.string.drawer_choose_date)
                .withIcon(R.drawable.ic_date_range_black_24dp)
                .withSelectable(false)
                .withIconTintingEnabled(true);
        PrimaryDrawerItem satelliteItem = new PrimaryDrawerItem()
                .withIdentifier(11L)
                .withName(R.string.drawer_maps_satellite)
                .withIcon(R.drawable.ic_satellite_black_24dp)
                .withIconTintingEnabled(true);
        PrimaryDrawerItem hybridItem = new PrimaryDrawerItem()
                .withIdentifier(12L)
                .withName(R.string.drawer_maps_hybrid)
                .withIcon(R.drawable.ic_hybrid_black_24dp)
                .withIconTintingEnabled(true);
        PrimaryDrawerItem terrainItem = new PrimaryDrawerItem()
                .withIdentifier(13L)
                .withName(R.string.drawer_maps_terrain)
                .withIcon(R.drawable.ic_terrain_black_24dp)
                .withIconTintingEnabled(true);
        PrimaryDrawerItem exportItem = new PrimaryDrawerItem()
                .withIdentifier(31L)
                .withName(R.string.drawer_export)
                .withIcon(R.drawable.ic_save_black_24dp)
                .withIconTintingEnabled(true)
                .withSelectable(false);
        PrimaryDrawerItem feedbackItem = new PrimaryDrawerItem()
                .withIdentifier(21L)
                .withName(R.string.drawer_send_feedback)
                .withSelectable(false);
        PrimaryDrawerItem settingsItem = new PrimaryDrawerItem()
                .withIdentifier(22L)
                .withName(R.string.drawer_settings)
                .withSelectable(false);
        PrimaryDrawerItem rateItem = new PrimaryDrawerItem()
                .withIdentifier(23L)
                .withName(R.string.drawer_rate_it)
                .withSelectable(false);
        PrimaryDrawerItem buyProItem = new PrimaryDrawerItem()
                .withIdentifier(24L)
                .withName(R.string.drawer_buy_pro)
                .withSelectable(false);
        PrimaryDrawerItem consumeItem = new PrimaryDrawerItem()
                .withIdentifier(25L)
                .withName("Consume")
                .withSelectable(false);
        // List order is the on-screen order. Dividers separate the date entry, the three map
        // display entries, export and the app actions.
        List<IDrawerItem> drawerItemsList = new ArrayList<>();
        drawerItemsList.add(dateItem);
        drawerItemsList.add(new DividerDrawerItem());
        drawerItemsList.add(satelliteItem);
        drawerItemsList.add(hybridItem);
        drawerItemsList.add(terrainItem);
        drawerItemsList.add(new DividerDrawerItem());
        drawerItemsList.add(exportItem);
        drawerItemsList.add(new DividerDrawerItem());
        drawerItemsList.add(settingsItem);
        drawerItemsList.add(feedbackItem);
        drawerItemsList.add(rateItem);
        drawerItemsList.add(buyProItem);

        // withSelectedItem(-1L) starts with no item selected, since no item has that identifier.
        drawer = new DrawerBuilder().withActivity(activity)
                .withAccountHeader(accountHeader)
                .withSelectedItem(-1L).withTranslucentStatusBar(true)
                .addDrawerItems(drawerItemsList.toArray(new IDrawerItem[0]))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem iDrawerItem) {
                        // Identifiers outside the handled values do nothing.
                        if (iDrawerItem != null) {
                            long identifier = iDrawerItem.getIdentifier();
                            // Identifiers 11, 12 and 13 pass 2, 4 and 3 to selectTab.
                            if (identifier == 1) {
                                ((DrawerHost) NavigationDrawer.this.activity).chooseDate(null);
                            } else if (identifier == 11) {
                                ((DrawerHost) NavigationDrawer.this.activity).selectTab(2);
                            } else if (identifier == 12) {
                                ((DrawerHost) NavigationDrawer.this.activity).selectTab(4);
                            } else if (identifier == 13) {
                                ((DrawerHost) NavigationDrawer.this.activity).selectTab(3);
                            } else if (identifier == 22) {
                                Intent intent = new Intent(NavigationDrawer.this.activity, SettingsActivity.class);
                                NavigationDrawer.this.activity.startActivity(intent);
                            } else if (identifier == 21) {
                                AppLinks.feedback(NavigationDrawer.this.activity);
                            } else if (identifier == 23) {
                                AppLinks.rate(NavigationDrawer.this.activity);
                            } else if (identifier == 24) {
                                ((DrawerHost) NavigationDrawer.this.activity).onBuyPro();
                            } else if (identifier == 31) {
                                Intent intent = new Intent(NavigationDrawer.this.activity, ExportActivity.class);
                                // The selected date is passed as a starting-date extra only when
                                // one is selected. putExtra accepts the PartialDate as an extra
                                // here.
                                if (((DrawerHost) NavigationDrawer.this.activity).getSelectedDate() != null)
                                    intent.putExtra("extra-starting-date", ((DrawerHost) NavigationDrawer.this.activity).getSelectedDate());
                                NavigationDrawer.this.activity.startActivity(intent);
                            } else if (identifier == 25) {
                                ((MapsActivity) NavigationDrawer.this.activity).refreshPurchases();
                            }
                        }
                        // Returning false leaves the click unconsumed, so the drawer's default
                        // handling still runs.
                        return false;
                    }
                })
                .build();
    }

    /**
     * Last dialog returned by showRenameDialogForUser.
     */
    public Dialog renameDialog;
    /**
     * Id of the user whose management dialog is showing, or -1 when none is. It is set on show and
     * reset on dismiss.
     */
    public int shownUserId = -1;

    /**
     * If id has no stored name, the not-logged-in dialog is shown instead. Otherwise it builds a
     * dialog from the custom layout, titled with the user's name. Its rename entry swaps it for
     * the rename dialog and its logout entry removes the user.
     */
    public void showUserDialog(final int id) {
        final String userName = UserManager.getUserName(activity, id);
        if (userName == null) {
            UserManager.showNotLoggedInDialog(activity);
            return;
        }

        View v = activity.getLayoutInflater().inflate(R.layout.dialog_custom_user_management, null);
        ((TextView) v.findViewById(R.id.dialog_title)).setText(activity.getString(R.string.user_management_title, userName));

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(v)
                .create();

        v.findViewById(R.id.change_name_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first triggers the dismiss listener, which resets shownUserId before
                // the rename dialog opens.
                dialog.dismiss();
                renameDialog = UserManager.showRenameDialogForUser(activity, id);
            }
        });

        v.findViewById(R.id.logout_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The dialog closes whether or not removal throws; an IllegalStateException is
                    // only printed.
                    UserManager.removeUser(activity, id);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    dialog.dismiss();
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                shownUserId = -1;
            }
        });

        // shownUserId is set only when the dialog actually appears, not when show is called, so it
        // matches a visible dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                shownUserId = id;
            }
        });
        dialog.show();
    }
}
