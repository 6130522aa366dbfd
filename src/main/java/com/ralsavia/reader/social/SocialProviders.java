/*
 * A fixed registry holding one Google provider under "gplus". Any other name returns null, and
 * each instance owns its own provider.
 */
package com.ralsavia.reader.social;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in providers by name ("gplus").
 */
public class SocialProviders {

    private final Map<String, GplusSignInProvider> providers = new HashMap<String, GplusSignInProvider>();

    public SocialProviders() {
        providers.put("gplus", new GplusSignInProvider());
    }

    public GplusSignInProvider getProvider(String name) {
        return providers.get(name);
    }
}
