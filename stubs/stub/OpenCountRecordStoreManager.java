package stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Stand-in fix for the MIDP host, MicroEmulator 2.0.4: an in-memory record store manager that keeps
 * MIDP's open count. MicroEmulator hands every opener of a store the same object and closes it at
 * the first closeRecordStore; MIDP closes a store only at the last close of its opens. The records
 * themselves stay in MicroEmulator's own stores. deleteRecordStore refuses a store that is open.
 *
 * Tests set it as the record store manager of an org.microemu.app.Common. A Headless run registers
 * it with "--impl stub.OpenCountRecordStoreManager".
 */
public class OpenCountRecordStoreManager extends MemoryRecordStoreManager implements ImplementationInitialization {

    private final Hashtable stores = new Hashtable();

    public RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreNotFoundException {
        synchronized (stores) {
            CountedStore store = (CountedStore) stores.get(name);
            if (store == null) {
                if (!createIfNecessary) {
                    throw new RecordStoreNotFoundException(name);
                }
                store = new CountedStore(name);
                stores.put(name, store);
            }
            store.opens++;
            store.setOpen(true);
            return store;
        }
    }

    public void deleteRecordStore(String name) throws RecordStoreException {
        synchronized (stores) {
            CountedStore store = (CountedStore) stores.get(name);
            if (store == null) {
                throw new RecordStoreNotFoundException(name);
            }
            if (store.opens > 0) {
                throw new RecordStoreException("Record store is open: " + name);
            }
            stores.remove(name);
        }
    }

    /**
     * As in MIDP, null when there is no store.
     */
    public String[] listRecordStores() {
        synchronized (stores) {
            if (stores.isEmpty()) {
                return null;
            }
            String[] names = new String[stores.size()];
            Enumeration keys = stores.keys();
            for (int i = 0; i < names.length; i++) {
                names[i] = (String) keys.nextElement();
            }
            return names;
        }
    }

    /**
     * Headless sets its own manager after reading the --impl options, so the emulator that
     * MIDletBridge hands out is wrapped to answer with this manager instead.
     */
    public void registerImplementation(Map parameters) {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("getRecordStoreManager")) {
                            return OpenCountRecordStoreManager.this;
                        }
                        try {
                            return method.invoke(emulator, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    private class CountedStore extends RecordStoreImpl {

        int opens;

        CountedStore(String name) {
            super(OpenCountRecordStoreManager.this, name);
        }

        public void closeRecordStore() throws RecordStoreException {
            synchronized (stores) {
                if (opens == 0) {
                    throw new RecordStoreNotOpenException();
                }
                if (--opens == 0) {
                    super.closeRecordStore();
                }
            }
        }
    }
}
