/*
 * Shows the current battery state and a ranked list of power use per app. While resumed, the
 * activity registers as BatteryMonitor's delegate. Each onBatteryChanged first shows an "updating"
 * state, then a background thread turns BatteryStats' top sippers into BatteryEntry rows and posts
 * them, with the total power, back to the UI thread for UsageAdapter. The "current usage" button,
 * present only when PhoneNumbers.canReadBatteryStats is true, does the same in a dialog using a
 * fresh StatsSnapshot. Each row's share is its value divided by the total passed to the adapter as
 * maximum.
 */
package com.obdator.security.sme;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class PrivacyAuditBatteryActivity extends SecureActivity implements BatteryMonitor.BatteryListener
{
    private TextView statsText;

    /**
     * Static and assigned in onCreate; it is read by BatteryEntry constructors on background
     * threads. It is set before onResume registers the delegate, so it is non-null by the time any
     * entry is built.
     */
    private static PackageManager packageManager;
    /**
     * Holds one app's resolved label and its raw power value. The value is turned into a share
     * only when a maximum is supplied at display time.
     */
    private class BatteryEntry
    {
        private String label;
        private double percent;

        /**
         * For example, a value of 12.5 with a maximum of 50 gives "25.00%". String.format uses the
         * default locale, so the decimal separator may be a comma.
         */
        private String formatPercent( double maximum )
        {
            return String.format("%.2f", 100.0 * percent / maximum ) + "%";
        }

        /**
         * Truncates toward zero: 12.5 of 50 gives 25, while 0.3 of 50 (0.6) gives 0, which hides
         * the bar in getView.
         */
        private int percentOfMax( double maximum )
        {
            return ( int )( 100.0 * percent / maximum );
        }

        private String getLabel() {
            return label;
        }

        /**
         * name is a package name; pct is the map key taken from the sippers map. Any lookup
         * failure, such as an unknown package, falls back to the raw name.
         */
        public BatteryEntry( String name, Double pct )
        {
            try {
                label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(name, 0)).toString();
            }
            catch( Exception e ) {
                label = name;
            }

            // An empty application label would show a blank row, so the package name is used
            // instead.
            if( label.length() < 1 ) { label = name; }

            // A null value counts as 0, which yields "0.00%" and no bar.
            percent = pct == null ? 0 : pct.doubleValue();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.privacy_audit_battery );

        setupBreadCrumbs();
        setupButtons();
        setupStatusBand();
        // Without access to battery stats, the per-app section is hidden. The battery fields in
        // updateView are still filled.
        if( ! PhoneNumbers.canReadBatteryStats() )
        {
            findViewById( R.id.privacyAuditBatteryStats ).setVisibility( View.GONE );
        }

        statsText = ( TextView )findViewById( R.id.privacyAuditBatteryStatsText );

        packageManager = getPackageManager();
    }


    @Override
    protected void onPause()
    {
        // Clearing the delegate stops callbacks while the activity is not visible. Resume
        // registers it again.
        BatteryMonitor.setDelegate( null );

        super.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        BatteryMonitor.setDelegate( this );
    }

    @Override
    public void onBatteryChanged()
    {
        // Shows the "updating" state at once on the UI thread, while the slower stats query runs
        // on the thread below.
        updateView( true, null, 0 );

        new Thread()
        {
            @Override
            public void run()
            {
                // Runs off the UI thread. A null result leaves an empty list, which the adapter
                // shows as zero rows.
                TreeMap<Double,String> sippers = BatteryStats.getTopSippers();

                ArrayList<BatteryEntry> newViewData = null;

                if( sippers == null )
                {
                    newViewData = new ArrayList<BatteryEntry>( 0 );
                }
                else
                {
                    newViewData = new ArrayList<BatteryEntry>( sippers.size() );

                    // Rows come out in the map's key order, so the list order follows the map's
                    // comparator.
                    for(Map.Entry<Double,String> entry : sippers.entrySet() ) {
                        newViewData.add( new BatteryEntry( entry.getValue(), entry.getKey() ) );
                    }
                }

                // The total history power becomes the divisor for every row's percentage and bar.
                final double                    newViewMaximum = BatteryStats.getTotalHistoryPower();
                final ArrayList<BatteryEntry>   newViewEntries = newViewData;

                // Views may only be touched on the UI thread, so the finished rows are handed back
                // through runOnUiThread.
                PrivacyAuditBatteryActivity.this.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateView( false, newViewEntries, newViewMaximum );
                    }
                } );
            }
        }.start();

    }

    /**
     * Battery fields are refreshed on every call. With showUpdating true, the list is emptied and
     * hidden; otherwise it is rebuilt from newViewData.
     */
    private void updateView( boolean showUpdating, ArrayList<BatteryEntry> newViewData, double newViewMaximum )
    {
        //  Update Battery status data for all battery condition categories
        if( BatteryMonitor.hasBatteryData() )
        {
            ( ( TextView )findViewById( R.id.batteryMonitorCharge ) ).setText( BatteryMonitor.getLevelText() );
            ( ( TextView )findViewById( R.id.batteryMonitorHealth ) ).setText( BatteryMonitor.getHealthText() );
            ( ( TextView )findViewById( R.id.batteryMonitorStatus ) ).setText( BatteryMonitor.getStatusText() );
            ( ( TextView )findViewById( R.id.batteryMonitorTemperature ) ).setText( BatteryMonitor.getTemperatureText() );
            ( ( TextView )findViewById( R.id.batteryMonitorType ) ).setText( BatteryMonitor.getTechnologyText() );
            ( ( TextView )findViewById( R.id.batteryMonitorVoltage ) ).setText( BatteryMonitor.getVoltageText() );
        }
        else
        {
            ( ( TextView )findViewById( R.id.batteryMonitorCharge ) ).setText( R.string.battery_monitor_no_battery );
            ( ( TextView )findViewById( R.id.batteryMonitorHealth ) ).setText( R.string.battery_monitor_no_battery );
            ( ( TextView )findViewById( R.id.batteryMonitorStatus ) ).setText( R.string.battery_monitor_no_battery );
            ( ( TextView )findViewById( R.id.batteryMonitorTemperature ) ).setText( R.string.battery_monitor_no_battery );
            ( ( TextView )findViewById( R.id.batteryMonitorType ) ).setText( R.string.battery_monitor_no_battery );
            ( ( TextView )findViewById( R.id.batteryMonitorVoltage ) ).setText( R.string.battery_monitor_no_battery );
        }

        ListView      sipperList  = ( ListView  )findViewById( R.id.SipperListView );

        if( showUpdating )
        {
            sipperList.setAdapter( null );
            sipperList.setVisibility( View.GONE );
            statsText.setText( R.string.privacy_audit_battery_stats_updating );
        }
        else
        {
            statsText.setText( R.string.privacy_audit_battery_stats_subtitle );

            sipperList.setVisibility( View.VISIBLE );
            // A fresh adapter is built for each result rather than updating the existing one.
            sipperList.setAdapter( new UsageAdapter( newViewData, newViewMaximum ) );

            // The list sits inside a ScrollView, so its height is fixed to the sum of its rows to
            // show every row without nested scrolling.
            fitListHeight( sipperList );
        }

    }

    /**
     * Measures each row at the list's current width and sums the heights, then adds one divider
     * per gap. For example, three 48-pixel rows with 1-pixel dividers give 144 + 2 = 146 pixels.
     */
    private void fitListHeight( ListView around )
    {
        ListAdapter listAdapter = around.getAdapter();
        if( listAdapter == null )
        {
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(around.getWidth(), View.MeasureSpec.AT_MOST);
        for( int i = 0; i < listAdapter.getCount(); i++ )
        {
            View listItem = listAdapter.getView( i, null, around );
            listItem.measure( desiredWidth, View.MeasureSpec.UNSPECIFIED );
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = around.getLayoutParams();
        // Math.max keeps the divider count at zero for an empty adapter instead of going negative.
        params.height = totalHeight + ( around.getDividerHeight() * Math.max( 0, listAdapter.getCount() - 1 ) );
        around.setLayoutParams(params);
        around.requestLayout();

        ( ( ScrollView )findViewById( R.id.privacyAuditBatteryScrollView ) ).fling( 100 );
    }

    private void setupBreadCrumbs()
    {
        ( ( CustomLayouts.BreadCrumbs )findViewById( R.id.topBand ) ).setNavigationFromResources(
                R.string.battery_monitor_title,
                R.drawable.ic_menu_back,
                createFinishListener() );
    }

    /**
     * Slot 1 gets the current-usage button only when battery stats are readable. Slots 2 and 3 are
     * cleared with 0 and null, and slot 4 opens the help text.
     */
    private void setupButtons()
    {
        if( PhoneNumbers.canReadBatteryStats() )
        {
            ( ( CustomLayouts.ButtonBar )findViewById( R.id.buttonBar ) ).setButton( 1,
                    R.string.privacy_audit_battery_current_usage_btn,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View view )
                        {
                            showCurrentUsageDialog();
                        }
                    } );
        }
        else
        {
            ( ( CustomLayouts.ButtonBar )findViewById( R.id.buttonBar ) ).setButton( 1, 0, null );
        }

        ( ( CustomLayouts.ButtonBar )findViewById( R.id.buttonBar ) ).setButton( 2, 0, null );
        ( ( CustomLayouts.ButtonBar )findViewById( R.id.buttonBar ) ).setButton( 3, 0, null );
        ( ( CustomLayouts.ButtonBar )findViewById( R.id.buttonBar ) ).setButton( 4, R.string.help,
                createEulaListener( this, R.string.privacy_audit_batterymonitor_help_title, R.string.privacy_audit_batterymonitor_help_text ) );
    }

    private void setupStatusBand()
    {
        ( ( CustomLayouts.StatusBand )findViewById( R.id.statusBand ) ).setStatusFromResource(
                R.drawable.statusinfo,
                R.string.battery_monitor,
                R.string.battery_monitor_status_description );
    }

    /**
     * The dialog view starts in the "updating" state, and a background thread fills it in with a
     * new snapshot from StatsSnapshot.getInstance(true).
     */
    private void showCurrentUsageDialog()
    {
        AlertDialog.Builder scanResultsDialog = new AlertDialog.Builder( this );

        final View dialogView = this.getLayoutInflater().inflate( R.layout.privacy_audit_battery_dialog, null );
        updateDialogView( dialogView, true, null, 0 );

        new Thread()
        {
            @Override
            public void run()
            {
                BatteryStats.StatsSnapshot    snapshot  = BatteryStats.StatsSnapshot.getInstance( true );

                TreeMap<Double,String> sippers = snapshot.getTopSippers();

                ArrayList<BatteryEntry> newViewData = null;

                if( sippers == null )
                {
                    newViewData = new ArrayList<BatteryEntry>( 0 );
                }
                else
                {
                    newViewData = new ArrayList<BatteryEntry>( sippers.size() );

                    for( Map.Entry<Double,String> entry : sippers.entrySet() )
                    {
                        newViewData.add( new BatteryEntry( entry.getValue(), entry.getKey() ) );
                    }
                }

                // The snapshot's total power is the divisor for this dialog's percentages,
                // separate from the history total used on the main screen.
                final double                    newViewMaximum = snapshot.getTotalPower();
                final ArrayList<BatteryEntry>   newViewEntries = newViewData;

                PrivacyAuditBatteryActivity.this.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run() {
                        updateDialogView( dialogView, false, newViewEntries, newViewMaximum );
                    }
                } );
            }
        }.start();

        // The thread touches dialogView only through runOnUiThread, so it makes no difference
        // whether it finishes before or after the dialog is shown.
        scanResultsDialog.setView( dialogView );
        scanResultsDialog.setTitle( R.string.privacy_audit_battery_info );
        scanResultsDialog.setPositiveButton( R.string.ok, null );
        scanResultsDialog.show();
    }

    /**
     * Works on the dialog's own views. Its local statsText shadows the activity field of the same
     * name.
     */
    private void updateDialogView( View viewForDialog, boolean showUpdating,
                                   ArrayList<BatteryEntry> newViewData, double newViewMaximum )
    {
        TextView statsText  = ( TextView )viewForDialog.findViewById( R.id.privacyAuditBatteryStatsText );
        ListView sipperList = ( ListView )viewForDialog.findViewById( R.id.SipperListView );

        if( showUpdating )
        {
            sipperList.setAdapter( null );
            sipperList.setVisibility( View.GONE );
            statsText.setText( R.string.privacy_audit_battery_stats_updating );
        }
        else
        {
            // Reads the snapshot through getInstance(false) to fill the header with its battery
            // state, realtime and total.
            BatteryStats.StatsSnapshot snapshot = BatteryStats.StatsSnapshot.getInstance( false );

            // Picks the header format according to whether the snapshot reports running on
            // battery; both formats take the realtime and total text.
            int stringId = snapshot.isOnBatteryState() ? R.string.battery_fmt_running_on_battery : R.string.battery_fmt_not_running_on_battery;

            statsText.setText( getResources().getString(
                    stringId,
                    snapshot.getFormattedRealtime(),
                    snapshot.getFormattedTotal() ) );

            sipperList.setVisibility( View.VISIBLE );
            sipperList.setAdapter( new UsageAdapter( newViewData, newViewMaximum ) );
        }
    }

    /**
     * Read-only list of BatteryEntry rows. getCount treats null data as empty, and every row is
     * scaled against the same maximum.
     */
    private class UsageAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return ( items == null ) ? 0 : items.size();
        }

        @Override
        public Object getItem( int index ) {
            return index;
        }

        @Override
        public long getItemId( int index ) {
            return index;
        }

        @Override
        public boolean isEnabled( int index ) {
            // Rows are not selectable or clickable.
            return false;
        }

        @Override
        public View getView( int index, View convertView, ViewGroup parent )
        {
            // A recycled view keeps its ViewHolder in the tag, so findViewById runs only when a
            // row view is first inflated.
            View myView = convertView;
            ViewHolder holder;

            if( myView == null )
            {
                myView = getLayoutInflater().inflate( R.layout.privacy_audit_batlist_item, null );
                holder = new ViewHolder();

                holder.nameView           = ( TextView )myView.findViewById( R.id.sipper_name );
                holder.percentView        = ( TextView )myView.findViewById( R.id.sipper_percentOfMax );
                holder.barView            = ( ProgressBar )myView.findViewById( R.id.sipper_bar );

                myView.setTag( holder );
            }
            else
            {
                holder = ( ViewHolder )myView.getTag();
            }

            try
            {
                holder.nameView.setText( items.get( index ).getLabel() );
                holder.percentView.setText( items.get( index ).formatPercent( maximum ) );

                int maxPct = items.get( index ).percentOfMax( maximum );
                // A share that truncates to 0 hides the bar instead of drawing an empty one.
                if( maxPct > 0 )
                {
                    holder.barView.setVisibility( View.VISIBLE );
                    holder.barView.setProgress( maxPct );
                }
                else
                {
                    holder.barView.setVisibility( View.GONE );
                }
            }
            catch( Exception e )
            {
            }

            return myView;
        }

        /**
         * The list is held by reference; the callers build a new list for each adapter.
         */
        public UsageAdapter( ArrayList<BatteryEntry> data, double actualMaximum )
        {
            items   = data;
            maximum = actualMaximum;
        }

        private class ViewHolder
        {
            TextView    nameView;
            TextView    percentView;
            ProgressBar barView;
        }

        private double                     maximum = 0;
        private ArrayList<BatteryEntry>    items   = null;
    }
}
