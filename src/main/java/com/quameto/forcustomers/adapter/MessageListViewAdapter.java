/*
 * Supplies rows for a list-based chat view, drawing each Message with one of two layouts chosen by
 * its isLeft flag. getItemViewType maps a message to LEFT or RIGHT, and getViewTypeCount declares
 * those two types. getView inflates the matching layout, caches its two text views in a holder
 * stored as the view's tag, and fills them with the message body and time. The list is held by
 * reference, so getCount and getView always read its current contents.
 */
package com.quameto.forcustomers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quameto.forcustomers.R;
import com.quameto.forcustomers.model.Message;

import java.util.List;

public class MessageListViewAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private final List<Message> messageList;
    private final Context context;
    /**
     * The two type values must stay between 0 and getViewTypeCount() minus 1, because the list
     * view uses them as indexes into its pools of recycled views.
     */
    private final static int LEFT =0;
    private final static int RIGHT = 1;
    private TextView bodyTextView;


    private TextView statusTextView;

    public MessageListViewAdapter(Context context, List<Message> lstmessage){

        this.messageList = lstmessage;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // With two declared types, the list view only hands back a convertView that was inflated
        // for the same type, which is what keeps the holder casts in getView matching.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // A message with isLeft true gets LEFT (0); any other message gets RIGHT (1).
        return  messageList.get(position).isLeft() ? LEFT : RIGHT;

    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);


        // A fresh holder is made on each call but is replaced by the view's tag when a view is
        // recycled.
        LeftHolder leftHolder = new LeftHolder();
        switch(type)
        {
            case LEFT:
                if(convertView == null) {
                    LayoutInflater leftInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = leftInflater.inflate(R.layout.listview_item_messaging_left,parent,false);

                    // Looking the text views up once and saving them in the tag spares a
                    // findViewById on every rebind; a null result from a layout that lacks an id
                    // is guarded when binding below.
                    leftHolder.bodyTextView = (TextView) convertView.findViewById(R.id.listview_item_messaging_body_textView);
                    leftHolder.statusTextView = (TextView) convertView.findViewById(R.id.listview_item_messaging_status_textView);

                    convertView.setTag(leftHolder);
                }else{
                    // The cast holds because every recycled view of this type was tagged with a
                    // LeftHolder when it was inflated.
                    leftHolder = (LeftHolder)convertView.getTag();
                }
                Message leftMessage = messageList.get(position);
                if (leftMessage != null){
                    // Bind the message data to the fields.
                    if(leftHolder.bodyTextView!=null){leftHolder.bodyTextView.setText(leftMessage.getBody());}
                    if(leftHolder.statusTextView!=null){leftHolder.statusTextView.setText(leftMessage.getTime());}
                }
                break;
            case RIGHT:
                // Both layouts use the same view ids, so this branch differs from the left one
                // only in the layout it inflates and its holder class.
                RightHolder rightHolder = new RightHolder();
                if(convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.listview_item_messaging_right, parent,false);

                    rightHolder.bodyTextView = (TextView) convertView.findViewById(R.id.listview_item_messaging_body_textView);
                    rightHolder.statusTextView = (TextView) convertView.findViewById(R.id.listview_item_messaging_status_textView);

                    convertView.setTag(rightHolder);
                }else{
                    rightHolder = (RightHolder)convertView.getTag();
                }
                Message rightMessage = messageList.get(position);
                if (rightMessage != null){
                    // Bind the message data to the fields.
                    if(rightHolder.bodyTextView!=null){rightHolder.bodyTextView.setText(rightMessage.getBody());}
                    if(rightHolder.statusTextView!=null){rightHolder.statusTextView.setText(rightMessage.getTime());}
                }
                break;
            default: throw new ClassCastException();
        }

        return convertView;
    }
    /**
     * Holds the looked-up text views of one row; the two holder classes have identical fields, one
     * class per row type.
     */
    static class LeftHolder
    {
        TextView bodyTextView;
        TextView statusTextView;
    }
    static class  RightHolder {
        TextView bodyTextView;
        TextView statusTextView;
    }
}
