/*
 * Shows one of four button groups (incoming call, outgoing call, talk, talk with switches) and
 * turns their clicks into calls on SipServiceV2. onCreateView must run before any show or hide
 * method, because those methods use the views it looks up. showOutButtons and showTalkButtons
 * store the door and switch lists that the call and switch buttons read later when clicked. Clicks
 * do nothing until setSipService has supplied a service.
 */
package com.landero.videodoorbellandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

public class ActionButtonsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ActionButtonsFragment";
    /**
     * Stays null until setSipService is called, and onClick returns early while it is null.
     */
    private SipServiceV2 sipService;

    /**
     * Containers for the four button groups. Every show and hide method sets all four, so at most
     * one group is visible at a time.
     */
    private View buttonsCall = null;
    private View buttonsOut = null;
    private View buttonsTalk = null;
    private View buttonsTalkSwitch = null;

    private Button buttonCall = null;
    private Button buttonAnswer = null;
    private Button buttonIgnore = null;
    private Button buttonOpen = null;
    private Button buttonEndCall = null;
    private Button buttonOpenSwitch = null;
    private Button buttonEndCallSwitch = null;
    private Button buttonSwitch  = null;

    /**
     * doorList belongs to this fragment and is cleared and refilled on each showOutButtons call,
     * while switchList keeps the reference passed to showTalkButtons.
     */
    private ArrayList<SipConfigurationDoor> doorList;
    private ArrayList<SipConfigurationSwitch> switchList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.fragment_buttons, container, false);

        buttonCall = (Button) result.findViewById(R.id.button_call);
        buttonAnswer = (Button) result.findViewById(R.id.button_answer);
        buttonIgnore = (Button) result.findViewById(R.id.button_ignore);
        buttonOpen = (Button) result.findViewById(R.id.button_opendoor);
        buttonEndCall = (Button) result.findViewById(R.id.button_endcall);
        buttonOpenSwitch = (Button) result.findViewById(R.id.button_opendoor_switch);
        buttonEndCallSwitch = (Button) result.findViewById(R.id.button_endcall_switch);
        buttonSwitch = (Button) result.findViewById(R.id.button_switch);

        buttonCall.setOnClickListener(this);
        buttonAnswer.setOnClickListener(this);
        buttonIgnore.setOnClickListener(this);
        buttonOpen.setOnClickListener(this);
        buttonEndCall.setOnClickListener(this);
        buttonOpenSwitch.setOnClickListener(this);
        buttonEndCallSwitch.setOnClickListener(this);
        buttonSwitch.setOnClickListener(this);

        buttonsCall = result.findViewById(R.id.buttons_call);
        buttonsOut = result.findViewById(R.id.buttons_out);
        buttonsTalk = result.findViewById(R.id.buttons_talk);
        buttonsTalkSwitch = result.findViewById(R.id.buttons_talk_switch);

        // Every group starts hidden until a caller chooses the state that matches the call.
        hideButtons();  // Hide all

        return result;
    }

    public void setSipService(SipServiceV2 sipService) {
        this.sipService = sipService;
    }

    /**
     * Show incoming call buttons
     */
    public void showCallButtons() {
        buttonsCall.setVisibility(View.VISIBLE);
        buttonsOut.setVisibility(View.INVISIBLE);
        buttonsTalk.setVisibility(View.INVISIBLE);
        buttonsTalkSwitch.setVisibility(View.INVISIBLE);
    }

    /**
     * Show talk buttons, with the switch variant if switches are configured
     */
    public void showTalkButtons(ArrayList<SipConfigurationSwitch> switchList) {
        // Kept so the switch button's dialog can list the same switches later.
        this.switchList = switchList;
        buttonsCall.setVisibility(View.INVISIBLE);
        buttonsOut.setVisibility(View.INVISIBLE);

        // A null or empty list falls back to the plain talk group, which has no switch button.
        if (switchList != null && switchList.size() > 0) {
            buttonsTalk.setVisibility(View.INVISIBLE);
            buttonsTalkSwitch.setVisibility(View.VISIBLE);
        } else {
            buttonsTalk.setVisibility(View.VISIBLE);
            buttonsTalkSwitch.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Show out buttons
     */
    public void showOutButtons(ArrayList<SipConfigurationDoor> list) {
        // The list object is reused so the dialog listeners, which read doorList when clicked, see
        // the current doors.
        if (doorList == null) {
            Log.d(TAG, "showOutButtons: doorlist is null");
            doorList = new ArrayList<>();
        } else {
            Log.d(TAG, "showOutButtons: clearing doorlist");
            doorList.clear();
        }

        // Add doors if not already added
        for (SipConfigurationDoor door : list) {
            boolean isInStored = false;

            for (SipConfigurationDoor stored : doorList) {
                if (stored.getDoorMsn().equals(door.getDoorMsn())) {
                    isInStored = true;
                    break;
                }
            }

            if (!isInStored)
                doorList.add(door);
        }

        Log.i(TAG, "DoorList size = " + doorList.size());

        // With more than one door the call button gets the multi-door label, and clicking it opens
        // a chooser instead of calling directly.
        if (doorList.size() > 1) {
            buttonCall.setText(R.string.button_call_multi);
        } else {
            buttonCall.setText(R.string.button_call);
        }

        buttonsCall.setVisibility(View.INVISIBLE);
        buttonsOut.setVisibility(View.VISIBLE);
        buttonsTalk.setVisibility(View.INVISIBLE);
        buttonsTalkSwitch.setVisibility(View.INVISIBLE);
    }

    /**
     * Hide all buttons
     */
    public void hideButtons() {
        buttonsCall.setVisibility(View.INVISIBLE);
        buttonsOut.setVisibility(View.INVISIBLE);
        buttonsTalk.setVisibility(View.INVISIBLE);
        buttonsTalkSwitch.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // A click before setSipService only logs a warning.
        if (sipService == null) {
            Log.w(TAG, "Sip Service not initialisied");
            return;
        }

        if (v == buttonIgnore) {
            sipService.ignoreCall();
        }
        else if (v == buttonAnswer) {
            sipService.answerCall();
        }
        else if (v == buttonCall) {
            // With exactly one door the call starts at once. Any other count builds a chooser
            // dialog whose items follow doorList order.
            if (doorList.size() == 1) {
                sipService.makeCall(doorList.get(0));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.hint_call_multi);

                CharSequence[] sequences = new CharSequence[doorList.size()];

                for (int i = 0; i < sequences.length; i++) {
                    sequences[i] = doorList.get(i).getName();
                }

                builder.setItems(sequences, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index that was tapped maps straight back to doorList because the
                        // labels were filled in the same order.
                        sipService.makeCall(doorList.get(which));
                    }
                }).show();
            }
        }
        else if (v == buttonOpen || v == buttonOpenSwitch) {
            sipService.openDoor();
        }
        else if (v == buttonEndCall || v == buttonEndCallSwitch) {
            sipService.endCall();
        }
        else if (v == buttonSwitch) {
            // Lists the switches stored by the last showTalkButtons call by name. Tapping a name
            // runs executeSwitch with the switch at that index.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.hint_open_multi);

            CharSequence[] sequences = new CharSequence[switchList.size()];

            for (int i = 0; i < sequences.length; i++) {
                sequences[i] = switchList.get(i).getName();
            }

            builder.setItems(sequences, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sipService.executeSwitch(switchList.get(which));
                }
            }).show();
        } else {
            Log.w(TAG, "Unknown click target " + v);
        }
    }
}
