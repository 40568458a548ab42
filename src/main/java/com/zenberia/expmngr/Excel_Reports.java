/*
 * Writes transactions from a cursor into a one-sheet Excel workbook with the JExcelApi (jxl)
 * library. The constructor stores the context, cursor and date format code; createExcelDocument
 * writes a header row, then one row per remaining cursor row with date, payee or payer, category,
 * the amount in either the expense or the income column, and the note. The cursor is read from its
 * current position with moveToNext and is not closed here. It returns false if any cell, write or
 * I/O step throws, after printing the stack trace.
 */
package com.zenberia.expmngr;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class Excel_Reports {
	Context ctx;
	Cursor cursor;
	/**
	 * Format code passed to GlobalConfig.getSelectedDateFormat for each row's date.
	 */
	int dateFormat;

	Excel_Reports(Context context, Cursor curs, int dateFormat) {
		ctx = context;
		cursor = curs;
		this.dateFormat = dateFormat;
	}

	boolean createExcelDocument(File excelFile, String outputFilePath) {
		boolean isSuccess = true;

		// Create a workbook using the File system
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(Locale.getDefault());
		try {
			WritableWorkbook workbook = Workbook.createWorkbook(excelFile, ws);
			// The sheet takes its name from the outputFilePath argument.
			WritableSheet reportSheet = workbook.createSheet(outputFilePath, 0); // create a sheet for report

			// The "#.00" pattern shows two decimals, e.g. 12.5 is shown as 12.50.
			WritableCellFormat realCellFormat = new WritableCellFormat(new NumberFormat("#.00"));
			try {
				int row = 0;

				// Create a Label and add the specified content to it.
				Label dateLabel = new Label(0, row, ctx.getResources().getString(R.string.date));
				reportSheet.addCell(dateLabel);

				Label payeeLabel = new Label(1, row, new StringBuilder(ctx.getResources().getString(R.string.payee))
						.append("/").append(ctx.getResources().getString(R.string.payer)).toString());
				reportSheet.addCell(payeeLabel);

				Label categoryLabel = new Label(2, row, ctx.getResources().getString(R.string.category));
				reportSheet.addCell(categoryLabel);

				Label expLabel = new Label(3, row, ctx.getResources().getString(R.string.expenses));
				reportSheet.addCell(expLabel);

				Label incomeLabel = new Label(4, row, ctx.getResources().getString(R.string.income));
				reportSheet.addCell(incomeLabel);

				Label noteLabel = new Label(5, row, ctx.getResources().getString(R.string.notes));
				reportSheet.addCell(noteLabel);

				// Sheet row index: the header is row 0, so the first transaction goes on row 1.
				int i = 0;
				while (cursor.moveToNext()) {
					i++;

					// expense date
					Label dateVal = new Label(0, i, GlobalConfig.getSelectedDateFormat(ctx, cursor.getString(cursor
							.getColumnIndexOrThrow("exp_date")), dateFormat));
					reportSheet.addCell(dateVal);

					// payer or payee name
					Label payeeName = new Label(1, i, cursor.getString(cursor.getColumnIndexOrThrow("exp_payee_name")));
					reportSheet.addCell(payeeName);

					// category name
					String catName = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
					// A null category name is written as the localized "uncategorized" text.
					if (catName == null)
						catName = ctx.getResources().getString(R.string.uncategorized);

					Label label = new Label(2, i, catName);
					reportSheet.addCell(label);

					// expense or income amount
					if (cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_debit")) == 0) {
						jxl.write.Number number = new jxl.write.Number(3, i, cursor.getFloat(cursor
								.getColumnIndexOrThrow("exp_amount")), realCellFormat);
						reportSheet.addCell(number);
					} else {
						jxl.write.Number number = new jxl.write.Number(4, i, cursor.getFloat(cursor
								.getColumnIndexOrThrow("exp_amount")), realCellFormat);
						reportSheet.addCell(number);
					}

					// expense note
					Label expNoteLabel = new Label(5, i, cursor.getString(cursor.getColumnIndexOrThrow("exp_note")));
					reportSheet.addCell(expNoteLabel);
				}
			} catch (RowsExceededException e) {
				isSuccess = false;
				e.printStackTrace();
			} catch (WriteException e) {
				isSuccess = false;
				e.printStackTrace();
			}
			// This runs even after a cell error above, so rows added before the failure are still
			// saved while isSuccess stays false.
			workbook.write();
			try {
				workbook.close();
			} catch (WriteException e) {
				isSuccess = false;
				e.printStackTrace();
			}
		} catch (IOException e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}
}
