package com.zenberia.expmngr.chart;

import android.content.Context;
import android.graphics.Color;

import com.zenberia.expmngr.ChartActivity;
import com.zenberia.expmngr.GlobalConfig;
import com.zenberia.expmngr.R;

import org.achartengine.GraphicalView;

/**
 * Builds the pie charts of ChartActivity. Slices are coloured and labelled as ChartActivity's bar
 * rows, and sized by their share of the absolute total.
 */
public class ChartGraphicalView {

	/**
	 * Category, payee and payer reports. An id of -1 marks the unnamed rows, drawn in gray.
	 */
	public GraphicalView showPieChart(Context ctx, String[] names, String[] colors, int[] ids, float[] sums) {
		if(names==null){
			return showNoRecords(ctx);
		}
		float total=0,per=0;
		for (int i = 0; i < names.length; i++) {
			total=total+Math.abs(sums[i]);
		}
		String[] labels=new String[names.length];
		int[] colorArr=new int[names.length];
		float[] values=new float[names.length];
		for (int i = 0; i < names.length; i++) {
			per=0;
			if(total!=0){
				per=Math.abs(sums[i])*100/total;
			}
			if(ids[i]==-1){
				colorArr[i]=Color.parseColor("#515151");
			}else{
				colorArr[i]=Color.parseColor(colors[i]);
			}
			labels[i]=names[i]+" "+GlobalConfig.getThousandComma(sums[i])+" ("+GlobalConfig.getPercentFormat(per)+")";
			values[i]=Math.abs(sums[i]);
		}
		return new GraphicalView(ctx, labels, colorArr, values);
	}

	/**
	 * Expense vs income and last six months reports. Six-month names are month keys and may hold
	 * null slots, which are skipped.
	 */
	public GraphicalView showPieChart(Context ctx, int chartOption, String[] names, float[] sums) {
		if(names==null){
			return showNoRecords(ctx);
		}
		float total=0,per=0;
		int count=0;
		for (int i = 0; i < names.length; i++) {
			total=total+Math.abs(sums[i]);
			if(names[i]!=null){
				count++;
			}
		}
		String[] labels=new String[count];
		int[] colorArr=new int[count];
		float[] values=new float[count];
		int j=0;
		for (int i = 0; i < names.length; i++) {
			if(names[i]!=null){
				per=0;
				if(total!=0){
					per=Math.abs(sums[i])*100/total;
				}
				if(chartOption==ChartActivity.PIE_LAST_SIX_MONTH_EXP || names[i].equals(ctx.getString(R.string.expenses))){
					colorArr[j]=ChartActivity.expenseBarColorArr[i];
				}else{
					colorArr[j]=ChartActivity.incomeBarColorArr[i];
				}
				String nameStr;
				if(chartOption==ChartActivity.PIE_PAY_VS_REC){
					nameStr=names[i];
				}else{
					nameStr=GlobalConfig.getFormattedMonth(ctx, names[i], true);
				}
				labels[j]=nameStr+"  "+GlobalConfig.getThousandComma(sums[i])+" ("+GlobalConfig.getPercentFormat(per)+")";
				values[j]=Math.abs(sums[i]);
				j++;
			}
		}
		return new GraphicalView(ctx, labels, colorArr, values);
	}

	private GraphicalView showNoRecords(Context ctx) {
		// A label with no slice: the view draws only the text.
		return new GraphicalView(ctx, new String[]{ctx.getString(R.string.no_records)},
				new int[]{Color.parseColor("#6f6f6f")}, new float[]{0});
	}
}
