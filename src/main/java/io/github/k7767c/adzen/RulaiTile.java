/*
 * Quick settings tile that shows whether the rulai editor is on and switches it through
 * RulaiEditReceiver.toggle when tapped.
 */
package io.github.k7767c.adzen;

import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class RulaiTile extends TileService {
    @Override
    public void onStartListening() {
        refresh();
    }

    private void refresh() {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setLabel("屏蔽编辑");
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_hand));
        // Active only when both the rulai and rulai_editor flags are set; either one missing shows
        // the tile inactive.
        tile.setState(new LocalData(this).flag("rulai", false)
                && new LocalData(this).flag("rulai_editor", false)
                ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        RulaiEditReceiver.toggle(this);
        // Refreshing right after toggle makes the tile show the new state without waiting for the
        // next listening cycle.
        refresh();
    }
}
