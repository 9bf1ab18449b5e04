/*
 * Lets the user narrow a descriptor's value combinations one custom option at a time, laying out a
 * title and a spinner per level side by side. Keys of descriptor.getValues() are
 * semicolon-separated combinations whose i-th part is the value for the i-th concerned custom
 * option. goTo builds one level; a selection in its spinner first drops every deeper level already
 * shown, then calls goTo for the next level with only the matching combinations. When exactly one
 * combination remains, each child configurable option whose value equals that combination's mapped
 * value goes to the listener, together with the custom option values the combination implies.
 */
package com.ixvatro.efa.mentzticketing.views.configurableoptions;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingProductData;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingDescriptor;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingDescriptorViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MentzTicketingDescriptorView extends LinearLayout{

    private static final String LOG_TAG = "MentzTicketingDescriptorView";

    private MentzTicketingDescriptor descriptor;
    private List<MentzTicketingConfigurableOption> childConfigurableOptions;
    private MentzTicketingProductData predefinedProductData;
    private MentzTicketingDescriptorViewListener listener;

    /**
     * One state per level on screen, in level order. When an earlier choice changes, goTo removes
     * their relatedViews.
     */
    private LinkedList<MentzTicketingDescriptorViewState> crawlingLevels = new LinkedList<>();

    /**
     * @param descriptor Can't be null
     * @param childConfigurableOptions Can't be null or blank
     * @param predefinedProductData Value of these data has priority over any user selection
     * @param listener Can't be null
     */
    public MentzTicketingDescriptorView(Context context, MentzTicketingDescriptor descriptor, List<MentzTicketingConfigurableOption> childConfigurableOptions, MentzTicketingProductData predefinedProductData, MentzTicketingDescriptorViewListener listener) {
        super(context);

        MDVLogger.d(LOG_TAG, "Descriptor required");

        this.descriptor = descriptor;

        this.childConfigurableOptions = childConfigurableOptions;

        this.predefinedProductData = predefinedProductData;

        this.listener = listener;

        setOrientation(HORIZONTAL);
        setPadding(10, 10, 20, 30);

        // Starts at level 0 with every combination key, in the key order of the values map.
        goTo(0, new ArrayList<>(this.descriptor.getValues().keySet()));
    }

    /**
     * Recursive method to render the descriptor as an horizontal list of Spinners, one per custom option
     *
     * @param remainingCombinations Remaining valid combinations of values
     */
    private void goTo(int level, List<String> remainingCombinations) {
        // Removes every level from the given one onward, so picking a new value at level 0 drops
        // the spinners of level 1 and above before level 1 is rebuilt. The states are collected
        // first and removed afterwards, because removing them inside the index loop would shift
        // the entries still to be visited.
        if (crawlingLevels.size() >= level) {
            List<MentzTicketingDescriptorViewState> crawlingLevelsToRemove = new ArrayList<>();
            for (int i = level; i < crawlingLevels.size(); ++i) {
                for (View v : crawlingLevels.get(i).relatedViews) removeView(v);

                crawlingLevelsToRemove.add(crawlingLevels.get(i));
            }

            for (MentzTicketingDescriptorViewState vs : crawlingLevelsToRemove) crawlingLevels.remove(vs);
        }

        MDVLogger.d(LOG_TAG, "goTo level=" + level + "; remaining Combinations=" + remainingCombinations.size());

        final MentzTicketingDescriptorViewState viewState = new MentzTicketingDescriptorViewState();
        if (crawlingLevels.size() > 0) viewState.previousState = crawlingLevels.getLast();
        viewState.remainingCombinations = remainingCombinations;
        viewState.level = level;

        final List<String> currentValues = new ArrayList<>();
        // With predefined data, the level offers only the values predefined for the custom option
        // of the same name. The spinner is then disabled, so the user cannot override them.
        if (predefinedProductData != null) {
            if (descriptor.getConcernedCustomOptions().size() > level) {
                String customOptionName = descriptor.getConcernedCustomOptions().get(level).getName();

                for (Map.Entry<MentzTicketingCustomOption, String> entry : predefinedProductData.getCustomOptions().entrySet()) {
                    if (entry.getKey().getName().equals(customOptionName)) {
                        currentValues.add(entry.getValue());
                    }
                }
            }
        } else {
            // Otherwise collects the distinct values at this position in first-seen order. For
            // example, the combinations adult;1, adult;2 and child;1 give adult and child at level
            // 0.
            for (String s : remainingCombinations) {
                String[] customOptionValues = s.split(";");
                if (customOptionValues.length > level && !currentValues.contains(customOptionValues[level])) {
                    currentValues.add(customOptionValues[level]);
                }
            }
        }

        // No values means a level past the last custom option, so nothing is drawn and no state is
        // added.
        if (currentValues.size() > 0) {
            TextView title = new TextView(getContext());

            // Looks up a string resource named mentzticketing_<option name>_label. getIdentifier
            // returns 0 when none exists, and then the raw option name is shown.
            int resID = getContext().getResources().getIdentifier("mentzticketing_" + descriptor.getConcernedCustomOptions().get(level).getName() + "_label", "string", getContext().getPackageName());
            if (resID > 0) title.setText(resID);
            else title.setText(descriptor.getConcernedCustomOptions().get(level).getName());

            title.setPadding(10, 10, 10, 0);
            addView(title);
            viewState.relatedViews.add(title);

            Spinner spinner = new Spinner(getContext());
            spinner.setPadding(10, 0, 10, 0);
            ArrayList<String> values = new ArrayList<String>();
            for (String s : currentValues) {
                values.add(s);
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_textwrap_item, values);
            dataAdapter.setDropDownViewResource(R.layout.spinner_textwrap_dropdown_item);
            spinner.setAdapter(dataAdapter);

            // With one combination left there is nothing deeper to choose, so no listener is
            // attached and the block below reports the result directly.
            if (remainingCombinations.size() > 1) {
                spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // In the example, choosing adult keeps adult;1 and adult;2 and builds
                        // level 1 with the values 1 and 2. Choosing 2 then leaves only adult;2,
                        // and goTo at level 2 draws nothing but reports that combination.
                        goTo(viewState.level + 1, findRemainingCombinations(viewState.level, currentValues.get(position), remainingCombinations));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            if (predefinedProductData != null) spinner.setEnabled(false);

            addView(spinner);
            viewState.relatedViews.add(spinner);

            crawlingLevels.add(viewState);
        }

        // Runs for every goTo call that ends with a single combination, including the first call
        // when the descriptor has only one key.
        if (remainingCombinations.size() == 1) {
            MDVLogger.d(LOG_TAG, "Only 1 combination remains" + remainingCombinations.get(0));

            String[] customOptionValues = remainingCombinations.get(0).split(";");
            Map<MentzTicketingCustomOption, String> impliedCustomOptions = new HashMap<>();
            // Each combination must have at least as many parts as there are concerned custom
            // options, since part i is read for option i.
            for (int i = 0; i < descriptor.getConcernedCustomOptions().size(); i++) {
                MentzTicketingCustomOption customOption = descriptor.getConcernedCustomOptions().get(i);
                impliedCustomOptions.put(customOption, customOptionValues[i]);
            }

            // Every matching child is reported, so children with the same value produce several
            // listener calls.
            for (MentzTicketingConfigurableOption configurableOption : childConfigurableOptions) {
                if (descriptor.getValues().get(remainingCombinations.get(0)).equals(configurableOption.getValue())) {
                    MDVLogger.d(LOG_TAG, "ConfigurableOption found:" + configurableOption.toString());
                    listener.onConfigurableOptionFound(configurableOption, impliedCustomOptions);
                }
            }
        }
    }

    /**
     * Keeps, in their order, the combinations whose part at the given level equals the selected
     * value. Every combination must have more than level parts.
     */
    private List<String> findRemainingCombinations(int level, String selectedValue, List<String> remainingCombinations) {
        List<String> newRemainingCombinations = new ArrayList<>();

        for (String s : remainingCombinations) {
            String[] customOptionValues = s.split(";");

            if (customOptionValues[level].equals(selectedValue)) {
                newRemainingCombinations.add(s);
            }
        }

        return newRemainingCombinations;
    }

    /**
     * Record of one rendered level: its number, the combinations still possible when it was built,
     * and the title and spinner that belong to it.
     */
    private class MentzTicketingDescriptorViewState {
        public MentzTicketingDescriptorViewState previousState;
        public List<String> remainingCombinations;
        public List<View> relatedViews = new ArrayList<>();
        public int level;
    }
}
