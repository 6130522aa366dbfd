/*
 * Fills three fields of a ReaderApp from Dagger-style Providers: a StateManager, an AppReceiver
 * and AppSettings. The providers are kept at construction, and each injectMembers call asks every
 * provider for a value again, so sharing of instances depends on the providers themselves.
 */
package com.ralsavia.reader;

/**
 * Injects the members of {@link ReaderApp}.
 */
public final class ReaderMembersInjector implements dagger.MembersInjector<ReaderApp> {
   private final javax.inject.Provider<com.ralsavia.reader.util.StateManager> stateProvider;
   private final javax.inject.Provider<com.ralsavia.reader.receiver.AppReceiver> receiverProvider;
   private final javax.inject.Provider<com.ralsavia.reader.AppSettings> settingsProvider;

   public ReaderMembersInjector(javax.inject.Provider<com.ralsavia.reader.util.StateManager> stateProvider, javax.inject.Provider<com.ralsavia.reader.receiver.AppReceiver> receiverProvider, javax.inject.Provider<com.ralsavia.reader.AppSettings> settingsProvider) {
      // These asserts take effect only when assertions are enabled; otherwise a null provider is
      // accepted here and fails later at get().
      assert stateProvider != null;
      this.stateProvider = stateProvider;
      assert receiverProvider != null;
      this.receiverProvider = receiverProvider;
      assert settingsProvider != null;
      this.settingsProvider = settingsProvider;
   }

   /**
    * Static factory equivalent to the constructor, typed as the MembersInjector interface.
    */
   public static dagger.MembersInjector<ReaderApp> create(javax.inject.Provider<com.ralsavia.reader.util.StateManager> stateProvider, javax.inject.Provider<com.ralsavia.reader.receiver.AppReceiver> receiverProvider, javax.inject.Provider<com.ralsavia.reader.AppSettings> settingsProvider) {
      return new ReaderMembersInjector(stateProvider, receiverProvider, settingsProvider);
   }

   @Override
   public void injectMembers(ReaderApp instance) {
      // A null target is rejected with an explicit NullPointerException before any provider is
      // asked.
      if (instance == null) {
         throw new NullPointerException("Cannot inject members into a null reference");
      } else {
         // Assigned directly, so these ReaderApp fields cannot be private; they are filled in the
         // order state, receiver, settings.
         instance.stateManager = stateProvider.get();
            instance.receiver = receiverProvider.get();
            instance.settings = settingsProvider.get();
      }
   }
}
