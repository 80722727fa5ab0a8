package io.github.k7767c.adzen;

import java.io.IOException;

/** Downloads the latest-release JSON that UpdateCheck.parseLatestVersion reads. */
public final class ReleaseFetcher implements UpdateCheck.Fetcher {
    /** The only address the update check contacts; NetClient accepts it only over https. */
    static final String LATEST_RELEASE = "https://releases.example/api/app/releases/latest";

    @Override
    public String fetch() throws IOException {
        try (NetClient client = new NetClient()) {
            return client.fetch(LATEST_RELEASE, 1048576);
        }
    }
}
