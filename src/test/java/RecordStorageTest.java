import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.InvalidRecordIDException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordStorageTest {

    /** MicroEmulator's in-memory record stores, without a MIDlet. */
    @BeforeClass
    public static void memoryStores() {
        // One manager for the whole class, so stores of the same name are shared between its
        // tests.
        final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
        // Only getRecordStoreManager is answered; every other emulator call gets null, and one
        // with a primitive result would throw NullPointerException.
        MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? manager : null;
                    }
                }));
    }

    @Test
    public void slotsSurviveClosingAndReopening() throws Exception {
        RecordStorage storage = new RecordStorage("kept");
        storage.putString((byte)0, "ann");
        storage.putByte((byte)3, (byte)1);
        // A second write to slot 3 replaces the first, so 2 is read back.
        storage.putByte((byte)3, (byte)2);
        storage.putBytes((byte)11, new byte[] {7, 8});
        // Closing and reopening by name checks the record store, not values kept in the object.
        storage.close();

        RecordStorage reopened = new RecordStorage("kept");
        assertEquals("ann", reopened.getString((byte)0));
        assertEquals(2, reopened.getByte((byte)3));
        assertArrayEquals(new byte[] {7, 8}, reopened.getBytes((byte)11));
    }

    /** The store's callers catch this and use the slot's default. */
    @Test(expected = InvalidRecordIDException.class)
    public void missingSlotSignalsItsDefault() throws Exception {
        RecordStorage storage = new RecordStorage("empty");
        storage.putByte((byte)3, (byte)1);
        // Slot 9 was never written, so reading it throws instead of returning a default.
        storage.getByte((byte)9);
    }
}
