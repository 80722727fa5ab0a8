// Stand-in for the libxposed service API io.github.libxposed.service.XposedService, which cannot be
// had here: the framework's handle that keeps this module's scope (the apps it is loaded into).
// This stand-in keeps the scope itself and approves every request.
package io.github.libxposed.service;

import java.util.ArrayList;
import java.util.List;

public class XposedService {
    private final List<String> scope = new ArrayList<>();

    public synchronized List<String> getScope() { return new ArrayList<>(scope); }

    public void requestScope(List<String> packages, OnScopeEventListener listener) {
        synchronized (this) {
            for (String item : packages) if (!scope.contains(item)) scope.add(item);
        }
        listener.onScopeRequestApproved(packages);
    }

    public interface OnScopeEventListener {
        void onScopeRequestApproved(List<String> approved);

        void onScopeRequestFailed(String message);
    }
}
