/*
 * Dispatches the app's menu actions by kind. Kind 0 opens the device-admin screens, 1 slides in a
 * navigation drawer, 2 opens an external link, 3 shows a reward image from the assets, 4 shows a
 * theme picker, and any other kind requests an update check. Each branch catches the failures it
 * expects and falls back to another settings screen or to a toast, so a click should not crash the
 * activity.
 */
package io.github.k7767c.adzen.hardened;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.k7767c.adzen.AdzenDeviceAdmin;
import io.github.k7767c.adzen.ConfigBridge;
import io.github.k7767c.adzen.GlobalMenu;
import io.github.k7767c.adzen.OverlayTweaks;
import io.github.k7767c.adzen.SettingsAbout;
import io.github.k7767c.adzen.ThemeController;
import io.github.k7767c.adzen.UpdateCheck;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public final class MenuClickListener implements View.OnClickListener {
	public final int kind;
	public final Activity activity;

	public MenuClickListener(Activity activity, int kind) {
		this.kind = kind; this.activity = activity;
	}

	@Override public final void onClick(View view) {
		switch (this.kind) {
			case 0: {
				Intent intent;
				boolean adminActive;
				try {
					DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
					// A missing DevicePolicyManager or a runtime failure counts as "not active",
					// which leads to the request for activation.
					adminActive = dpm != null && dpm.isAdminActive(new ComponentName(activity, AdzenDeviceAdmin.class));
				} catch (RuntimeException e) {
					adminActive = false;
				}
				// When the app is already an admin, the user is sent to the list of admins.
				// Otherwise the system dialog is opened with this component and an explanation.
				if (adminActive)
					intent = new Intent("android.settings.DEVICE_ADMIN_SETTINGS");
				else
					intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(activity, AdzenDeviceAdmin.class))
            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
              "将 Adzen 加入设备管理器，激活需由系统确认。");
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException | SecurityException e) {
					// If the admin screen can't be opened, the general security settings are tried
					// next, and a toast is the last resort.
					try {
						activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
					} catch (RuntimeException ignored) {
						Toast.makeText(activity, "请在系统安全设置中打开设备管理器",
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 1: {
				final Dialog drawer = new Dialog(activity, ThemeController.isDark(activity) ? android.R.style.Theme_Material_NoActionBar
						: android.R.style.Theme_Material_Light_NoActionBar);
				FrameLayout backdrop = new FrameLayout(activity);
				backdrop.setContentDescription("\u5bfc\u822a\u62bd\u5c49");
				// Tapping the dimmed backdrop closes the drawer, because kind 1 of
				// DialogDismissListener dismisses the dialog.
				backdrop.setOnClickListener(new DialogDismissListener(drawer, 1));
				ScrollView panel = new ScrollView(activity);
				panel.setBackgroundColor(0xFFFAFAFA);
				panel.setFillViewport(true);
				// A clickable panel consumes its own taps, so touches inside the drawer don't
				// reach the backdrop and close it.
				panel.setOnClickListener(new NoOpClickListener());
				// The drawer takes 70% of the screen width, capped at 320dp. On a 1080 px wide
				// screen, 70% gives 756 px, and the smaller of that and 320dp is used.
				int navigationWidth = Math.min(OverlayTweaks.dpToPx(activity, 320),
						Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.70f));
				// Full height (-1 is MATCH_PARENT), pinned to the start edge.
				backdrop.addView(panel, new FrameLayout.LayoutParams(navigationWidth, -1, Gravity.START));
				final LinearLayout column = new LinearLayout(activity);
				column.setOrientation(LinearLayout.VERTICAL);
				// The column fills the width and wraps its content in height.
				panel.addView(column, new FrameLayout.LayoutParams(-1, -2));
				LinearLayout header = new LinearLayout(activity);
				header.setOrientation(LinearLayout.VERTICAL);
				header.setPadding(OverlayTweaks.dpToPx(activity, 16), OverlayTweaks.dpToPx(activity, 28),
						OverlayTweaks.dpToPx(activity, 16), OverlayTweaks.dpToPx(activity, 20));
				ImageView icon = new ImageView(activity);
				try {
					icon.setImageDrawable(activity.getPackageManager().getApplicationIcon(activity.getPackageName()));
				} catch (Exception ignored) {
				}
				icon.setContentDescription("Adzen \u56fe\u6807");
				header.addView(icon, new LinearLayout.LayoutParams(OverlayTweaks.dpToPx(activity, 48),
						OverlayTweaks.dpToPx(activity, 48)));
				TextView name = new TextView(activity);
				name.setText("Adzen");
				name.setTextSize(16.0f);
				name.setTextColor(0xFF686E69);
				name.setPadding(0, OverlayTweaks.dpToPx(activity, 16), 0, OverlayTweaks.dpToPx(activity, 4));
				header.addView(name);
				TextView intro = new TextView(activity);
				intro.setText("\u5e7f\u544a\u8fc7\u6ee4\u4e0e\u754c\u9762\u5c4f\u853d");
				intro.setTextSize(14.0f);
				intro.setTextColor(0xFF686E69);
				header.addView(intro);
				column.addView(header);

				// The current page is read by reflection from the activity's "selected" field. If
				// that fails, the value stays -1 and no item is highlighted.
				int currentPage = -1;
				try {
					currentPage = (Integer) OverlayTweaks.getFieldValue(activity, "selected");
				} catch (Exception ignored) {
				}
				// Each item gets a destination code: 0, 5 and 3 are pages that are highlighted
				// when current, and -2 and -1 are never highlighted.
				GlobalMenu.addMenuItem(activity, column, drawer, "\u9996\u9875", android.R.drawable.ic_menu_view, 0, currentPage == 0);
				GlobalMenu.addMenuItem(activity, column, drawer, "\u7edf\u8ba1", android.R.drawable.ic_menu_sort_by_size, 5, currentPage == 5);
				GlobalMenu.addMenuItem(activity, column, drawer, "\u8bbe\u7f6e", android.R.drawable.ic_menu_preferences, 3, currentPage == 3);
				GlobalMenu.addMenuItem(activity, column, drawer, "\u4f7f\u7528\u8bf4\u660e",
						android.R.drawable.ic_menu_help, -2, false);
				GlobalMenu.addMenuItem(activity, column, drawer, "\u5173\u4e8e",
						android.R.drawable.ic_menu_info_details, -1, false);
				drawer.setContentView(backdrop);

				Window window = drawer.getWindow();
				// The transparent window background lets the dim and the backdrop show around the
				// panel.
				if (window != null) {
					window.setBackgroundDrawableResource(android.R.color.transparent);
					// FLAG_DIM_BEHIND is used with the 0.4 dim amount below.
					window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					window.setDimAmount(0.4f);
				}
				ThemeController.show(drawer);
				// The window is sized to fill the screen after it is shown, so the backdrop covers
				// the whole display and catches taps outside the panel.
				if (window != null)
					window.setLayout(-1, -1);
				// The panel starts one drawer width off to the left and slides in over 180 ms.
				panel.setTranslationX(-navigationWidth);
				panel.animate().translationX(0.0f).setDuration(180L).start();
				break;
			}
			case 2: {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_user")));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activity, "未找到可打开链接的应用", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 3: {
				try {
					InputStream input = activity.getAssets().open("reward_qrcode.png");
					Bitmap qr = BitmapFactory.decodeStream(input);
					input.close();
					// decodeStream returns null for unreadable data, and the break then leaves the
					// switch without showing a dialog.
					if (qr == null) {
						Toast.makeText(activity, "赞赏码加载失败", Toast.LENGTH_SHORT).show();
						break;
					}
					Dialog rewardDialog = new Dialog(activity);
					// FEATURE_NO_TITLE is requested before setContentView.
					rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					LinearLayout content = new LinearLayout(activity);
					content.setOrientation(LinearLayout.VERTICAL);
					content.setGravity(Gravity.CENTER);
					content.setPadding(OverlayTweaks.dpToPx(activity, 24), OverlayTweaks.dpToPx(activity, 24), OverlayTweaks.dpToPx(activity, 24),
							OverlayTweaks.dpToPx(activity, 24));
					content.addView(
							SettingsAbout.createLabel(activity, "感谢你的支持", 18, 0xFF202421));
					ImageView image = new ImageView(activity);
					image.setImageBitmap(qr);
					image.setAdjustViewBounds(true);
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
							OverlayTweaks.dpToPx(activity, 280), OverlayTweaks.dpToPx(activity, 280));
					imageParams.topMargin = OverlayTweaks.dpToPx(activity, 16);
					content.addView(image, imageParams);
					rewardDialog.setContentView(content);
					ThemeController.show(rewardDialog);
				} catch (Exception e) {
					ConfigBridge.log("Reward unavailable: " + e);
					Toast.makeText(activity, "赞赏码加载失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 4: {
				List<String> modeKeys = Arrays.asList(ThemeController.MODE_KEYS);
				// If the stored mode is not in MODE_KEYS, indexOf gives -1 and the list opens with
				// no choice checked.
				int checked = modeKeys.indexOf(ThemeController.mode(activity));
				ThemeController.show(new AlertDialog.Builder(activity).setTitle("主题")
						.setSingleChoiceItems(ThemeController.MODE_LABELS, checked,
								new SettingsDialogListener(activity, 3))
						.setNegativeButton("取消", null));
				break;
			}
			default:
				// Every kind not handled above, including kind 5 or higher, falls through to the
				// update check.
				UpdateCheck.request(this.activity);
				break;
		}
	}
}
