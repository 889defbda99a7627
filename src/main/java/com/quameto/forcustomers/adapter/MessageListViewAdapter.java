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

/**
 * Chat list adapter with two row layouts, left and right. Each row's layout is picked from
 * Message.isLeft().
 */
public class MessageListViewAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private final List<Message> messageList;
    private final Context context;
    /**
     * View type ids must stay between 0 and getViewTypeCount() - 1, so LEFT and RIGHT are 0 and 1.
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
        // Must equal the number of distinct values getItemViewType can return, because ListView
        // keeps one recycle pool per type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        return  messageList.get(position).isLeft() ? LEFT : RIGHT;

    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        messageList.get(position).isLeft();


        Type1Holder holder1 = new Type1Holder();
        // ListView only hands back a convertView inflated for the same view type, so the tag cast
        // below matches the holder stored when that layout was inflated.
        switch(type)
        {
            case LEFT:
                if(convertView == null) {
                    LayoutInflater leftInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = leftInflater.inflate(R.layout.listview_item_messaging_left,parent,false);

                    holder1.bodyTextView = (TextView) convertView.findViewById(R.id.listview_item_messaging_body_textView);
                    holder1.statusTextView = (TextView) convertView.findViewById(R.id.listview_item_messaging_status_textView);

                    convertView.setTag(holder1);
                }else{
                    holder1 = (Type1Holder)convertView.getTag();
                }
                // Fields are rebound on every call, because a recycled row still shows the message
                // it held before.
                Message message = messageList.get(position);
                if (message != null){
                    // Bind the message data to the fields.
                    if(holder1.bodyTextView!=null){holder1.bodyTextView.setText(message.getBody());}
                    if(holder1.statusTextView!=null){holder1.statusTextView.setText(message.getTime());}
                }
                break;
            case RIGHT:
                Type2Holder holder2 = new Type2Holder();
                if(convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.listview_item_messaging_right, parent,false);

                    holder2.bodyTextView = (TextView) convertView.findViewById(R.id.listview_item_messaging_body_textView);
                    holder2.statusTextView = (TextView) convertView.findViewById(R.id.listview_item_messaging_status_textView);

                    convertView.setTag(holder2);
                }else{
                    holder2 = (Type2Holder)convertView.getTag();
                }
                Message message2 = messageList.get(position);
                if (message2 != null){
                    // Bind the message data to the fields.
                    if(holder2.bodyTextView!=null){holder2.bodyTextView.setText(message2.getBody());}
                    if(holder2.statusTextView!=null){holder2.statusTextView.setText(message2.getTime());}
                }
                break;
            // Unreachable while getItemViewType returns only LEFT or RIGHT.
            default: throw new ClassCastException();
        }

        return convertView;
    }
    static class Type1Holder
    {
        TextView bodyTextView;
        TextView statusTextView;
    }
    static class  Type2Holder {
        TextView bodyTextView;
        TextView statusTextView;
    }
}
