/*
 * Builds calibration points from two device byte arrays and fits a plane through them.
 * calibrationWithData decodes each row into three integers stored as one list per point.
 * isComplete checks that enough non-zero points exist, and calibrationPlaneParameters centres the
 * points with normalize and uses a singular value decomposition to return the plane coefficients.
 */
package com.sytabex.breeze;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class MERCalibration {
	
	private static final String LOG_TAG = MERCalibration.class.getSimpleName();
	
	private byte[] _cachedSensor1Data;
	private byte[] _cachedTempHumData;
	
	/**
	 * Each entry is a three-element list [vbegin, vend, bacLevel], placed at the index of its
	 * calibration point.
	 */
	public ArrayList _calPoints;//ArrayList<ArrayList<Integer>>
	
	public MERCalibration() {
		_calPoints = new ArrayList();
	}
	
	public static MERCalibration calibrationWithData(byte[] sensor1CalData, byte[] tempHumCalData) {
		MERCalibration cal = new MERCalibration();
		
		if(sensor1CalData.length > 0) {
			for(int i = 0; i < MERDeviceOperationParams.CAL_ROWS; i++) {
				double vbegin;
				double vend;
				double bacLevel;

				// Each row uses four bytes, and each pair of bytes holds base-100 digits, so bytes
				// 12 and 34 give 12*100+34 = 1234. Only the first two bytes of each tempHum row
				// are read.
				vbegin = sensor1CalData[i *4] * 100 + sensor1CalData[i *4 + 1];
				vend = sensor1CalData[i *4 + 2] * 100 + sensor1CalData[i *4 + 3];
				
				bacLevel = tempHumCalData[i * 4] * 100 + tempHumCalData[i * 4 + 1];
				
				cal.setCalibration(MERDeviceOperationParams.MERDeviceSensor1CalibrationPoint.values()[i],
                                   vbegin, vend, bacLevel);
			}
		}
		
		cal._cachedSensor1Data = sensor1CalData;
		cal._cachedTempHumData = tempHumCalData;
		
		return cal;
	}
	
	private void setCalibration(MERDeviceOperationParams.MERDeviceSensor1CalibrationPoint point, double vbegin,
                               double vend, double bacLevel) {
		ArrayList values = new ArrayList();
		
		values.add(0, (int)vbegin);
		values.add(1, (int)vend);
		values.add(2, (int)bacLevel);
		// add(index, ...) inserts rather than replaces, so points must arrive in index order; an
		// index beyond the current size throws IndexOutOfBoundsException.
		_calPoints.add(point.value, values);
	}
	
	public ArrayList calibrationPoints() {
		// The clone is shallow, so the inner point lists are shared with this object.
		return (ArrayList)_calPoints.clone();
	}
	
	public boolean isComplete() {
		
		// The set is complete only with at least four points and with no zero in any stored value.
		if(_calPoints.size() >= 4) {
			boolean containsZero = false;
			
			for(int i = 0; i < _calPoints.size(); i++) {
				ArrayList cp = (ArrayList)_calPoints.get(i);
				for(int j = 0; j < cp.size(); j++) {
					if((Integer)cp.get(j) == 0) {
						containsZero = true;
						break;
					}
				}
				
				if(containsZero)
					break;
			}
			
			return !containsZero;
		}
		
		return false;
	}
	
	public ArrayList calibrationPlaneParameters() {
		if(!isComplete())
			return null;
		
		double A[][] = new double[MERDeviceOperationParams.CAL_ROWS][3];
		
		ArrayList calPt = this.calibrationPoints();
		for(int i = 0; i < calPt.size(); i++) {
			ArrayList pt = (ArrayList)calPt.get(i);
			A[i][0] = 1.0 * (Integer)pt.get(0);
			A[i][1] = 1.0 * (Integer)pt.get(1);
			A[i][2] = 1.0 * (Integer)pt.get(2);
		}

		double normalized[][] = new double[MERDeviceOperationParams.CAL_ROWS][3];
		double mean[] = new double[3];
		normalize(A, normalized, mean);

		RealMatrix m = MatrixUtils.createRealMatrix(normalized);
		SingularValueDecomposition svd = new SingularValueDecomposition(m);

		RealMatrix v = svd.getV();

		// Commons Math returns singular values in decreasing order, so the last column of V is the
		// direction of least spread of the centred points and serves as the plane normal (a, b,
		// c).
		double V_smallColumn[] = v.getColumn(v.getColumnDimension() - 1);

		double a = V_smallColumn[0];
		double b = V_smallColumn[1];
		double c = V_smallColumn[2];

		// Choosing d this way makes the plane pass through the centroid, so a*x + b*y + c*z + d =
		// 0 holds at the mean point.
		double d = -(a * mean[0] + b * mean[1] + c * mean[2]);

		ArrayList result = new ArrayList();

		result.add(0, a);
		result.add(1, b);
		result.add(2, c);
		result.add(3, d);

		return result;
	}
	
	void normalize(double A[][], double normalized[][], double mean[]) {
		
		double sum[] = new double[3];
		
		for (int col = 0; col < 3; col++) {
			for (int row = 0; row < MERDeviceOperationParams.CAL_ROWS; row++) {
				
				sum[col] += A[row][col];
			}
			// For a column holding 2, 4 and 6 over three rows, the mean is 4 and the centred
			// values are -2, 0 and 2.
			mean[col] = sum[col] / MERDeviceOperationParams.CAL_ROWS;
			
			for (int row = 0; row < MERDeviceOperationParams.CAL_ROWS; row++) {
				
				normalized[row][col] = A[row][col] - mean[col];
			}
			
		}
		
	}
}
