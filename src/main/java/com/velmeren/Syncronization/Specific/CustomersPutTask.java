/*
 * Uploads local customers to v3/customers while keeping parent links valid. Before choosing rows
 * it fills in parentCustomerId from the parent's mobileId. Rows whose parent still has no server
 * id are held back. When a run finishes, the task resets and runs again, so children whose parents
 * were just uploaded can be sent in a later pass.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.util.List;

public class CustomersPutTask extends StandardPutTask {

    public CustomersPutTask() {
        super("v3/customers", DBCustomer.class);
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        try {
            // For each child with a parent mobile id but no parent id, the subquery finds the
            // parent row by mobileId. If no parent row matches, the subquery yields NULL and the
            // child stays unresolved.
            String sql = "UPDATE DBCustomer SET parentCustomerId = " +
                "(SELECT P.id FROM DBCustomer AS P WHERE DBCustomer.parentCustomerMobileId = P.mobileId) "+
                "WHERE parentCustomerMobileId IS NOT NULL AND parentCustomerId IS NULL";
            ActiveAndroid.execSQL(sql);
        } catch (Exception ex) {
            // A failure is only logged. The filter below still keeps unresolved children out of
            // the upload.
            LogManager.log(ex, "Failed to fix parent-child relationships.");
        }

        // Exclude the customers that reference a parent by mobile ID
        // whose server ID is not known yet
        return getEntitiesToInsertQuery()
            .and("not (parentCustomerMobileId is not null and parentCustomerId is null)")
            .execute();
    }

    @Override
    protected void finalizeTask() {
        // Clears the finished run's state before running again.
        reset();
        execute();
    }
}
