/*
 * On click, reads the module's activation status again, sets the checkbox to match and shows a
 * themed dialog with setup steps. When the module is active, the dialog's title changes and a
 * leading paragraph confirms that the module was detected.
 */
package io.github.k7767c.adzen.hardened;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import io.github.k7767c.adzen.ActivationStatus;
import io.github.k7767c.adzen.ThemeController;

public final class ActivationStatusClickListener implements View.OnClickListener {
	public final CheckBox checkBox;
	public final Activity activity;

	public ActivationStatusClickListener(CheckBox checkBox, Activity activity) {
		this.checkBox = checkBox; this.activity = activity;
	}

	@Override public final void onClick(View ignored) {
		boolean active = ActivationStatus.isActive();
		checkBox.setChecked(active);
		// The detection note is prepended only when the module is active. The numbered steps are
		// always shown.
		String message = (ActivationStatus.isActive() ? "已检测到模块接入当前应用或框架服务已连接。\n\n" : "") + "1. 请在 LSPosed 中启用本模块，并勾选需要处理的目标应用\n" +
				"2. 如果提示模块版本不兼容，请使用支持当前模块接口的框架\n" +
				"3. 更新后仍未激活，可先关闭再启用模块，并重新打开本应用；仍无效时重启手机";
		new ThemeController.Builder(activity).setTitle(ActivationStatus.isActive() ? "Xposed模块激活状态" : "模块可能未激活提示")
				.setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
