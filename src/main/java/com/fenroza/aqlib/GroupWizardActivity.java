/*
 * Hosts a GroupEditFragment that adds a group, or edits one when a positive "id" extra is given,
 * and returns the saved group id to the caller. The result stays RESULT_CANCELED unless the
 * fragment calls onFinished or the apply menu item saves. Both of those paths set RESULT_OK with
 * the id in an "id" extra and then finish. The apply item is visible only while the fragment
 * reports isValid.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.fenroza.appquarantine.R;

public class GroupWizardActivity extends Activity {

    private GroupEditFragment mGroupNameFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate sets up the window.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // default result is CANCELLED
        setResult(RESULT_CANCELED);

        // get fragment
        mGroupNameFragment = (GroupEditFragment) getFragmentManager()
                .findFragmentByTag("GroupNameFragment");
        // After recreation the tagged fragment is reused and gets this listener again.
        GroupEditFragment.Listener listener = new GroupEditFragment.Listener() {
            @Override
            public void onFinished(long id) {
                setResult(RESULT_OK, new Intent().putExtra("id", id));
                finish();
            }
        };
        // A new fragment gets the listener through newInstance. A reused one gets the fresh
        // listener through setListener, so the callback always reaches this activity instance.
        if (mGroupNameFragment == null) {
            mGroupNameFragment = GroupEditFragment.newInstance(listener);
        } else {
            mGroupNameFragment.setListener(listener);
        }
        // Replacing under the same tag keeps a single instance, whether the fragment was found or
        // newly made.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, mGroupNameFragment, "GroupNameFragment").commit();

        long groupId = getIntent().getLongExtra("id", 0L);
        // A missing extra defaults to 0, which, like any non-positive id, means a new group.
        if (groupId>0) {
            mGroupNameFragment.setGroupId(groupId);
        }

        setTitle(groupId > 0? R.string.editGroup: R.string.add_group);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbar_add_group, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemApply = menu.findItem(R.id.apply);
        menuItemApply.setVisible(mGroupNameFragment.isValid());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        if (item.getItemId() == R.id.apply) {
            // Saving here returns the id to the caller just as onFinished does, so either path
            // ends with the same result.
            long id = mGroupNameFragment.save();
            setResult(RESULT_OK, new Intent().putExtra("id", id));
            finish();
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }
}
