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

import com.mikepenz.materialdrawer.a_2;
import com.mikepenz.materialdrawer.b_2;
import com.mikepenz.materialdrawer.c_2;
import com.mikepenz.materialdrawer.d.g;
import com.mikepenz.materialdrawer.d.j;
import com.mikepenz.materialdrawer.d.l;
import com.mikepenz.materialdrawer.d_2;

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

    private a_2 buildAccountHeader() {
        UserManager.setListener(new UserManager.UserChangeListener() {
            @Override
            public void onCurrentUserChanged(Integer currentId) {

                List<com.mikepenz.materialdrawer.d.a.b> existingEntries = new ArrayList<>(accountHeader.c());
                Set<Integer> existingIds = new HashSet<>();

                for (com.mikepenz.materialdrawer.d.a.b profile : existingEntries) {
                    //the add/manage entries use ids beyond the int range
                    if (profile.d() > Integer.MAX_VALUE)
                        continue;

                    String name = UserManager.getUserName(activity, (int) profile.d());
                    if (name != null) {
                        existingIds.add((int) profile.d());
                        if (!profile.l().a().equals(name)) {
                            //entry has been updated
                            profile.b(name);
                            profile.b(UserManager.createAvatarDrawable(name));
                            NavigationDrawer.this.accountHeader.a(profile);
                        }
                    } else { //user has been removed
                        NavigationDrawer.this.accountHeader.c(profile);
                    }
                }
                Set<Integer> storedIds = UserManager.getUserIds(activity);
                Set<Integer> createNewProfilesForIds = new HashSet<>(storedIds);
                createNewProfilesForIds.removeAll(existingIds);

                for (Integer newId : createNewProfilesForIds) {
                    NavigationDrawer.this.accountHeader.a(
                            UserManager.createProfileItem(activity, newId.intValue()),
                            NavigationDrawer.this.accountHeader.c().size() - 2);
                }

                if (currentId != null)
                    NavigationDrawer.this.accountHeader.a(currentId.intValue(), false);

                TimelineRequest.clearCache();
                if (activity instanceof MapsActivity) ((MapsActivity) activity).refreshMap();
            }
        });

        TypedArray headerImgs = activity.getResources().obtainTypedArray(R.array.header_img_array);
        Drawable backgroundDrawable = headerImgs.getDrawable(
                new Random().nextInt(headerImgs.length()));
        headerImgs.recycle();

        b_2 builder = new b_2()
                .a(activity)
                .a(backgroundDrawable)
                .a(buildAccountItems());
        builder.a(new a_2.b() {
            @Override
            public boolean a(View view, com.mikepenz.materialdrawer.d.a.b iProfile, boolean b) {
                if (!(iProfile instanceof com.mikepenz.materialdrawer.d.a.a))
                    return false;
                if (iProfile.d() == 2147483648L) {
                    UserManager.launchLoginActivity(activity);
                } else if (iProfile.d() == 2147483649L) {
                    showUserDialog(UserManager.getCurrentUserId(activity).intValue());
                } else if (UserManager.getCurrentUserId(activity).intValue() != iProfile.d()) {
                    try {
                        UserManager.setCurrentUserId(activity, (int) iProfile.d());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        a_2 header = builder.a();
        header.a(UserManager.getCurrentUserId(activity).intValue());
        return header;
    }

    public a_2 accountHeader;
    public c_2 drawer;

    public NavigationDrawer(Activity thiz) {
        if (!(thiz instanceof DrawerHost)) {
            throw new IllegalArgumentException("thiz argument needs to implement DrawerInitInterface");
        }

        this.activity = thiz;
    }

    private com.mikepenz.materialdrawer.d.a.b[] buildAccountItems() {
        l addAccountItem = (l) new l()
                .a(activity.getString(R.string.drawer_account_add_account))
                .c(activity.getString(R.string.drawer_account_add_account_desc))
                .a(R.drawable.ic_add_black_24dp)
                .a(2147483648L);

        l manageAccountItem = (l) new l()
                .a(activity.getString(R.string.drawer_account_manage_account))
                .a(R.drawable.ic_settings_black_24dp)
                .a(2147483649L);

        List<com.mikepenz.materialdrawer.d.a.b> items = UserManager.createDrawerItems(activity);
        items.add(addAccountItem);
        items.add(manageAccountItem);
        return items.toArray(new com.mikepenz.materialdrawer.d.a.b[0]);
    }

    public void buildDrawer() {
        this.accountHeader = buildAccountHeader();

        j dateItem = (j) ((j) ((j) ((j) ((j) new j()
                .a(1L))
                .b(R.string.drawer_choose_date))
                .a(R.drawable.ic_date_range_black_24dp))
                .d(false))
                .e(true);
        j satelliteItem = (j) ((j) ((j) ((j) new j()
                .a(11L))
                .b(R.string.drawer_maps_satellite))
                .a(R.drawable.ic_satellite_black_24dp))
                .e(true);
        j hybridItem = (j) ((j) ((j) ((j) new j()
                .a(12L))
                .b(R.string.drawer_maps_hybrid))
                .a(R.drawable.ic_hybrid_black_24dp))
                .e(true);
        j terrainItem = (j) ((j) ((j) ((j) new j()
                .a(13L))
                .b(R.string.drawer_maps_terrain))
                .a(R.drawable.ic_terrain_black_24dp))
                .e(true);
        j exportItem = (j) ((j) ((j) ((j) ((j) new j()
                .a(31L))
                .b(R.string.drawer_export))
                .a(R.drawable.ic_save_black_24dp))
                .e(true))
                .d(false);
        j feedbackItem = (j) ((j) ((j) new j()
                .a(21L))
                .b(R.string.drawer_send_feedback))
                .d(false);
        j settingsItem = (j) ((j) ((j) new j()
                .a(22L))
                .b(R.string.drawer_settings))
                .d(false);
        j rateItem = (j) ((j) ((j) new j()
                .a(23L))
                .b(R.string.drawer_rate_it))
                .d(false);
        j buyProItem = (j) ((j) ((j) new j()
                .a(24L))
                .b(R.string.drawer_buy_pro))
                .d(false);
        j consumeItem = (j) ((j) ((j) new j()
                .a(25L))
                .a("Consume"))
                .d(false);
        List<com.mikepenz.materialdrawer.d.a.a> drawerItemsList = new ArrayList<>();
        drawerItemsList.add(dateItem);
        drawerItemsList.add(new g());
        drawerItemsList.add(satelliteItem);
        drawerItemsList.add(hybridItem);
        drawerItemsList.add(terrainItem);
        drawerItemsList.add(new g());
        drawerItemsList.add(exportItem);
        drawerItemsList.add(new g());
        drawerItemsList.add(settingsItem);
        drawerItemsList.add(feedbackItem);
        drawerItemsList.add(rateItem);
        drawerItemsList.add(buyProItem);

        drawer = new d_2().a(activity)
                .a(accountHeader)
                .a(-1L).a(true)
                .a(drawerItemsList.toArray(new com.mikepenz.materialdrawer.d.a.a[0]))
                .a(new c_2.a() {
                    @Override
                    public boolean a(View view, int i, com.mikepenz.materialdrawer.d.a.a iDrawerItem) {
                        if (iDrawerItem != null) {
                            long identifier = iDrawerItem.d();
                            if (identifier == 1) {
                                ((DrawerHost) NavigationDrawer.this.activity).chooseDate(null);
                            } else if (identifier == 11) {
                                ((DrawerHost) NavigationDrawer.this.activity).selectTab(2);
                            } else if (identifier == 12) {
                                ((DrawerHost) NavigationDrawer.this.activity).selectTab(4);
                            } else if (identifier == 13) {
                                ((DrawerHost) NavigationDrawer.this.activity).selectTab(3);
                            } else if (identifier == 22) {
                                Intent i2 = new Intent(NavigationDrawer.this.activity, SettingsActivity.class);
                                NavigationDrawer.this.activity.startActivity(i2);
                            } else if (identifier == 21) {
                                AppLinks.sendFeedback(NavigationDrawer.this.activity);
                            } else if (identifier == 23) {
                                AppLinks.rateApp(NavigationDrawer.this.activity);
                            } else if (identifier == 24) {
                                ((DrawerHost) NavigationDrawer.this.activity).onBuyPro();
                            } else if (identifier == 31) {
                                Intent i2 = new Intent(NavigationDrawer.this.activity, ExportActivity.class);
                                if (((DrawerHost) NavigationDrawer.this.activity).getSelectedDate() != null)
                                    i2.putExtra("extra-starting-date", ((DrawerHost) NavigationDrawer.this.activity).getSelectedDate());
                                NavigationDrawer.this.activity.startActivity(i2);
                            } else if (identifier == 25) {
                                ((MapsActivity) NavigationDrawer.this.activity).refreshPurchases();
                            }
                        }
                        return false;
                    }
                })
                .e();
    }

    public Dialog renameDialog;
    public int shownUserId = -1;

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
                dialog.dismiss();
                renameDialog = UserManager.showRenameDialogForUser(activity, id);
            }
        });

        v.findViewById(R.id.logout_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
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

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                shownUserId = id;
            }
        });
        dialog.show();
    }
}
