/*
 * Displays the details of one detected threat. onCreate inflates the detail layout and keeps its
 * views in protected fields. bindMetadata then fills the title, description and hash from a
 * DefinitionMetadata, falling back to the unclassified category when there is none. The two static
 * helpers map a threat category to a localised description or name and are public, so other code
 * can reuse the same wording. The buttons are only looked up; nothing here sets their text or
 * handlers.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;

public class ThreatDetailActivity extends SecureActivity {
    protected TextView titleView;
    protected TextView subTitleView;
    protected ImageView iconView;
    protected TextView descriptionView;
    protected TextView hashView;
    protected Button topButton;
    protected Button bottomButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups must come after setContentView, or findViewById returns null.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.threat_item_details);
        this.titleView = (TextView)this.findViewById(R.id.threatDetailTitle);
        this.subTitleView = (TextView)this.findViewById(R.id.threatDetailSubTitle);
        this.iconView = (ImageView)this.findViewById(R.id.threatDetailIcon);
        this.descriptionView = (TextView)this.findViewById(R.id.threatDetailDescription);
        this.hashView = (TextView)this.findViewById(R.id.threatDetailHash);
        this.topButton = (Button)this.findViewById(R.id.threatDetailTopButton);
        this.bottomButton = (Button)this.findViewById(R.id.threatDetailBottomButton);
    }

    /**
     * Must run after onCreate, because it writes into the cached views. The strings are resolved
     * through the activity itself.
     */
    protected void bindMetadata(Context context, DefinitionMetadata metadata) {
        if (metadata == null) {
            //no metadata: show the generic unclassified category
            descriptionView.setText(getCategoryDescription(this, DefinitionCategoryEnum.Unclassified));
            titleView.setText(getCategoryName(this, DefinitionCategoryEnum.Unclassified));
            hashView.setVisibility(View.GONE);
        }
        else {
            descriptionView.setText(getCategoryDescription(this, metadata.getCategory()));
            // The title is the definition's own name, while the description comes from its
            // category.
            titleView.setText(metadata.getName());
            // A hash "ab12" is shown as "SHA1: ab12". A null or empty hash hides the row entirely,
            // with GONE freeing its space.
            if (metadata.getHash() != null && !metadata.getHash().isEmpty()) {
                hashView.setText("SHA1: " + metadata.getHash());
            }
            else
                hashView.setVisibility(View.GONE);
        }
        // Bold is applied on both paths.
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Unclassified and any category without its own case fall to the generic string. A null
     * category makes the enum switch throw a NullPointerException.
     */
    public static String getCategoryDescription(Context context, DefinitionCategoryEnum category) {
        String description;
        switch (category) {
            case Trojan:
                description = context.getString(R.string.threat_category_description_trojan);
                break;
            case Adware:
                description = context.getString(R.string.threat_category_description_adware);
                break;
            case SystemMonitor:
                description = context.getString(R.string.threat_category_description_system_monitor);
                break;
            case PUA:
                description = context.getString(R.string.threat_category_description_pua);
                break;
            case Rootkit:
                description = context.getString(R.string.threat_category_description_rootkit);
                break;
            case Worm:
                description = context.getString(R.string.threat_category_description_worm);
                break;
            case Spyware:
                description = context.getString(R.string.threat_category_description_spyware);
                break;
            case PUAAdSDK:
                description = context.getString(R.string.threat_category_description_pua_ad_sdk);
                break;
            default:
                description = context.getString(R.string.threat_category_description_generic);
        }
        return description;
    }

    /**
     * Covers the same cases as getCategoryDescription, so each category's name and description
     * stay paired.
     */
    public static String getCategoryName(Context context, DefinitionCategoryEnum category) {
        String name;
        switch (category) {
            case Trojan:
                name = context.getString(R.string.threat_category_name_trojan);
                break;
            case Adware:
                name = context.getString(R.string.threat_category_name_adware);
                break;
            case SystemMonitor:
                name = context.getString(R.string.threat_category_name_system_monitor);
                break;
            case PUA:
                name = context.getString(R.string.threat_category_name_pua);
                break;
            case Rootkit:
                name = context.getString(R.string.threat_category_name_rootkit);
                break;
            case Worm:
                name = context.getString(R.string.threat_category_name_worm);
                break;
            case Spyware:
                name = context.getString(R.string.threat_category_name_spyware);
                break;
            case PUAAdSDK:
                name = context.getString(R.string.threat_category_name_pua_ad_sdk);
                break;
            default:
                name = context.getString(R.string.threat_category_name_generic);
        }
        return name;
    }
}
