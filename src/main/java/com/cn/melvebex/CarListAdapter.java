/*
 * Backs the vehicle ExpandableListView with the group-name array and the per-group entry arrays
 * that CarList passes in, keeping the references rather than copies. Each child entry is one
 * string of "&"-separated fields. Field 0 is shown as the plate, field 1 is parsed as a state that
 * picks the icon and text colour, and field 2 is returned both as the SIM number and as the
 * address text. Group rows show the name, with an icon that changes when the group is expanded.
 */
package com.cn.melvebex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.jalsadex.R;

public class CarListAdapter extends BaseExpandableListAdapter {

	private String[] group;
	private String[][] childMember;
	private Context context;
	LayoutInflater layoutInflater;
	
	CarListAdapter(String[] group, String[][] member, Context context) {
		this.group = group;
		this.childMember = member;
		this.context = context;
		layoutInflater = LayoutInflater.from(this.context);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		// Throws ArrayIndexOutOfBoundsException for out-of-range positions, and
		// NullPointerException if that group's row is null.
		return this.childMember[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		// Ids are the positions themselves, so they are unique only within one group.
		return childPosition;
	}

	//返回SIM卡号
	public String getChildSIM(int groupPosition, int childPosition) {
		String s = (String) getChild(groupPosition, childPosition);
		// For example, "P1&1&X9" gives "X9", while "P1&1" splits into two fields and gives null.
		String[] ss = s.split("&");
		if (ss.length >= 3) {
			return ss[2];
		} else {
			return null;
		}
	}
	//返回车地址
	public String getChildAddress(int groupPosition, int childPosition) {
		String[] address = ((String) getChild(groupPosition, childPosition)).split("&");
		if (address.length >= 3) {
			return address[2];
		} else {
			return null;
		}
		
	}
	//返回车状态 0,不在线; 1,在线; 2,报废
	public int getChildState(int groupPosition, int childPosition) {
		// Throws NumberFormatException when field 1 is not an integer, and
		// ArrayIndexOutOfBoundsException when the entry has no "&".
		return Integer.valueOf(((String) getChild(groupPosition, childPosition)).split("&")[1]);
	}
	//返回车牌号
	public String getChildName(int groupPosition, int childPosition) {
		return ((String) getChild(groupPosition, childPosition)).split("&")[0];
	}
	

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused.
		View view = layoutInflater.inflate(R.layout.activity_carlist_child_item, null);
		
		ImageView childImage = (ImageView) view.findViewById(R.id.child_image);
		ImageView arrowImage = (ImageView) view.findViewById(R.id.arrow);
		TextView childName = (TextView) view.findViewById(R.id.child_name);
		TextView childAddress = (TextView) view.findViewById(R.id.child_address);
		
		//设置车地址值
		childAddress.setText(getChildAddress(groupPosition, childPosition));
		
		//设置车状态图片以及车牌号颜色
		switch (getChildState(groupPosition, childPosition)) {
		case 0:
			childImage.setImageResource(R.drawable.ic_car_offine);
			arrowImage.setImageResource(R.drawable.ic_arrow);
			childName.setTextColor(context.getResources().getColor(R.color.offline_text));
			break;
		case 1:
			childImage.setImageResource(R.drawable.ic_car_online);
			arrowImage.setImageResource(R.drawable.ic_arrow);
			childName.setTextColor(context.getResources().getColor(R.color.online_text));
			break;
		// State 2 leaves the arrow as the layout defines it; any other value falls to default and
		// keeps the layout's images and text colour.
		case 2:
			childImage.setImageResource(R.drawable.ic_car_scrap);
			childName.setTextColor(context.getResources().getColor(R.color.offline_text));
			break;
		default:
			break;
		}
		
		//设置车牌值
		childName.setText(getChildName(groupPosition, childPosition));
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		return childMember[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		
		return this.group[groupPosition];
	}

	@Override
	public int getGroupCount() {
		
		return this.group.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		//导入组布局
		View view = layoutInflater.inflate(R.layout.activity_catlist_group_item, null);
		
		TextView groupName = (TextView) view.findViewById(R.id.group_name);
		groupName.setText(getGroup(groupPosition).toString());
		
		ImageView groupImage = (ImageView) view.findViewById(R.id.group_image);
		// The normal icon is set first and then replaced when the group is expanded, so a
		// collapsed row never keeps the selected icon.
		groupImage.setImageResource(R.drawable.ic_group_normal);
		
		if (isExpanded) {
			//展开状态图片
			groupImage.setImageResource(R.drawable.ic_group_selected);
		}
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		
		// Reports the position-based ids as stable.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		return true;
	}

}
