package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.everything.mole.application.MoleApplication;

/**
 * Loads the moler list and appends device contacts whose names are not already taken by a moler.
 * The listener is held weakly so a pending task does not keep it alive.
 */
public class MolerFetcher extends AsyncTask<Void, Void, List<WeightedItem>> {

    public interface MolersLoadedListener{
        public void onMolesLoaded(List<WeightedItem> moles);
    }

    private static final String TAG = MolerFetcher.class.getSimpleName();
    private WeakReference<MolersLoadedListener> listenerRef;
    private String preferredId;


    public MolerFetcher(MolersLoadedListener listener) {
        this(listener, null);
    }

    public MolerFetcher(MolersLoadedListener listener, String preferredId) {
        listenerRef = new WeakReference<>(listener);
        this.preferredId = preferredId;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "MolersFecther::onPreExecute...");
    }

    @Override
    protected List<WeightedItem> doInBackground(Void... params) {
        // A task cancelled before it starts returns null. AsyncTask then calls onCancelled instead
        // of onPostExecute, so the listener hears nothing.
        if(isCancelled()) {
            Log.d(TAG, "MolersFecther::doInBackground canceled");
            return null;
        }

        MolersLoadedListener listener = listenerRef.get();
        // If the listener has been collected, there is no one to deliver to, so the work is
        // skipped. onPostExecute gets null and notifyListener checks the reference again.
        if(listener == null) {
            Log.w(TAG, "MolersFecther::doInBackground context is null");
            return null;
        }

        Log.d(TAG, "MolersFecther::doInBackground...");
        List<WeightedItem> molers = MolerDataStore.getInstance().getAllMolers();

        // Make sure preferred moler is first
        if(!StringUtils.isEmpty(preferredId)){
            // The list returned by getAllMolers must be mutable. Only the first phone match is
            // moved to the front. Removing and re-adding keeps the size the same, and the break
            // stops the loop before the shifted indices matter.
            for(int i = 0; i < molers.size(); i++){
                WeightedItem moler = molers.get(i);
                if(preferredId.equals(moler.getPhone())){
                    molers.remove(i);
                    // Place moler as first
                    molers.add(0, moler);
                    break;
                }
            }
        }


        // Contacts are deduplicated against moler names only, by exact name. Two contacts with the
        // same name are both kept.
        Set<String> molersNames = new HashSet<>(molers.size());
        for(WeightedItem moler : molers) {
            molersNames.add(moler.getName());
        }
        List<WeightedItem> combinedItems = new ArrayList<>();
        combinedItems.addAll(molers);
        List<ParseModels.RemoteContact> remoteContacts = ContactsReader.readContacts(MoleApplication.getInstance(), false);
        if(!CollectionUtils.isEmpty(remoteContacts)) {
            for (ParseModels.RemoteContact contact: remoteContacts) {
                if(!molersNames.contains(contact.getName())) {
                    combinedItems.add(contact);
                }
            }
        }

        return combinedItems;
    }

    @Override
    protected void onPostExecute(List<WeightedItem> molers) {
        notifyListener(molers);
    }

    protected void notifyListener(List<WeightedItem> molers) {
        // The reference is read again here because the listener may have been collected while the
        // background work ran.
        MolersLoadedListener listener = listenerRef.get();
        if(listener == null) {
            Log.w(TAG, "MolersFecther::onPostExecute listener is null");
            return;
        }

        listener.onMolesLoaded(molers);
    }

}
