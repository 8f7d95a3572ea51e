/*
 * Opens or creates the named record store and returns record 1's bytes, or null if the store is
 * empty or a step fails.
 */
import javax.microedition.rms.RecordStore;

public final class RecordReader
{

    public static byte[] readRecord(String storeName)
    {
        byte data[] = null;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(storeName, true);
            if(recordstore.getNumRecords() > 0)
                data = recordstore.getRecord(1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
          if(recordstore != null){
            try{
              // Closing in finally releases the store on every path.
              recordstore.closeRecordStore();
            } catch(Exception e) { e.printStackTrace(); }
          }
        }
          return data;
    }
}
