/*
 * Abstract base for a linear model over a list of SNGPNode predictors. Subclasses supply the
 * weights and intercept; this class turns them into printable model text and size measures. Every
 * printer and measure except the predictor listings calls getWeights() and skips predictors whose
 * weight is exactly zero, so the weights must be indexed like predictors. The Matlab printers
 * first bind the input columns, then emit either a phi/th matrix form or an expanded sum; the
 * Implicit variants divide the intercept by 1 - gamma. appendStats chains fitness, complexity, an
 * optional Python block and the configuration listing onto a model string.
 */
package regression;

import java.util.ArrayList;
import java.util.List;

import lanroVan.Main;
import lanroVan.SymbolicRegressionInstance;
import lanroVan.nodes.SNGPNode;
import lanroVan.utils.ConfigurationManager;

/**
 * Non linear regression of the input
 */
public abstract class Regression{

	/**
	 * Weight bounds, set only by loadWeightLimits.
	 */
	double maxWeight;
    double minWeight;
    /*
     * Population members used as predictors of the model
     */
    public ArrayList<SNGPNode> predictors;
    
    /**
     * Upper bound for the size and complexity sums, which index both the weights and predictors up
     * to this count, so it must not exceed either length.
     */
    protected int numFeatures;

    public Regression()
    {

    }

    /**
     * Computing regression solution
     */
    public abstract double[] getWeights();
    
    
    public abstract double getIntercept();
    
    

    /**
     * Returns a Regression built from the given population array; how it is built is left to
     * subclasses.
     */
    public abstract Regression copyConstructor(SNGPNode[] population);

    
    
    /**
     * Reads Main.parameters, so the configuration must already be loaded when this is called.
     */
    public final void loadWeightLimits()
    {
        maxWeight = Main.parameters.getMaxWeight();
        minWeight = Main.parameters.getMinWeight();
    }

    /**
     * Printing Regression model
     */
    public String printModelImplicit()
    {
        String srModel = "";
        double [] w = getWeights();
        
        // The intercept is divided by (1 - gamma) before printing, e.g. intercept 2 with gamma 0.5
        // prints 4.0.
        srModel += (getIntercept()/(1.0-SymbolicRegressionInstance.gamma)) + " + ...\n";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            srModel += w[i] + " * " + predictors.get(i).getInfix() + " + ...\n";
            }
        }
        // The trailing 0 ends the chain of "+ ..." continuations, so the text stays a complete sum
        // even when every weight is zero.
        srModel += "0\n";
        return srModel;
    }

    public String printModelMatlabFormImplicit(String name)
    {
        String srModel = "";
        // Binds each input column of x to a name x1..xN that the predictor strings use; numOfVars
        // 2 gives "x1 = x(:,1);" and "x2 = x(:,2);".
        for (int i = 1; i <= SymbolicRegressionInstance.numOfVars ; i++)
        {
            srModel += "x"+i+" = x(:,"+i+");\n";
        }
        srModel += "\n";

        double [] w = getWeights();
        srModel += "phi = [";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            srModel += predictors.get(i).getInfixMatlab() + ", ...\n       " ;
            }
        }
        // The ones column pairs with the intercept that ends th, so phi * th adds the constant
        // term. Both phi and th keep only predictors with nonzero weight, in the same order, so
        // their lengths agree.
        srModel += " ones(length(x1), 1) ];\n\n";

        srModel += "th = [ ";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            srModel += w[i] + " ; ...\n       " ;
            }
        }
        // Here the division by (1 - gamma) is written into the Matlab text rather than evaluated
        // in Java.
        srModel += (getIntercept()+" / (1.0 - "+SymbolicRegressionInstance.gamma+")") + " ];\n\n";

        srModel += "V = phi * th;\n";
        return srModel;
    }
    
    public String printModelMatlabFormImplicitUnstructured(String name)
    {
        String srModel = "";
        for (int i = 1; i <= SymbolicRegressionInstance.numOfVars ; i++)
        {
            srModel += "x"+i+" = x(:,"+i+");\n";
        }
        srModel += "\n";

        double [] w = getWeights();
        srModel += "V = "+(getIntercept()+" / (1.0 - "+SymbolicRegressionInstance.gamma+")")+" + ...\n";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            srModel += w[i] + " * " + predictors.get(i).getInfixMatlab() + " + ...\n" ;
            }
        }
        srModel += "0;\n";
        return srModel;
    }
    
    
    public String printModelMatlabFormImplicit (String modelName, String fitName, double fitness)
    {
        return appendStats(printModelMatlabFormImplicit(modelName), modelName, fitName, fitness, getComplexity());
    }
    
    
    public String printModelMatlabForm (String name)
    {
        String ret ="";
        for (int i = 1; i <= SymbolicRegressionInstance.numOfVars ; i++)
        {
            ret+="x"+i+" = x(:,"+i+");\n";
        }
        ret+="\n";

        double [] w = getWeights();
        ret += "phi = [";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            ret += predictors.get(i).getInfixMatlab() + ", ...\n       " ;
            }
        }
        ret += " ones(length(x1), 1) ];\n\n";

        ret += "th = [ ";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            ret += w[i] + " ; ...\n       " ;
            }
        }
        // The non-implicit forms print the raw intercept.
        ret += getIntercept() + " ];\n\n";

        ret += "V = phi * th;\n";
        return ret;
    }


    public String printModelMatlabFormUnstructured (String name)
    {
        String ret ="";
        for (int i = 1; i <= SymbolicRegressionInstance.numOfVars ; i++)
        {
            ret+="x"+i+" = x(:,"+i+");\n";
        }
        ret+="\n";

        double [] w = getWeights();
        ret += "V = "+getIntercept()+" + ...\n";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            ret += w[i] + " * " + predictors.get(i).getInfixMatlab() + " + ...\n" ;
            }
        }
        ret += "0;\n";
        return ret;
    }
    
    /**
     * Every output line starts with %. The block holds the intercept, a bracketed list of the
     * nonzero weights, then one prefix-notation predictor per line, in the same order as the
     * weights.
     */
    public String printModelPythonForm (String name)
    {
    	String ret ="";
        
        double [] w = getWeights();
        
        ret+="% Evo model start\n";
        ret+="% "+getIntercept()+"\n";
        // The flag becomes true after the first written weight, so commas appear only between
        // entries; weights {0.5, 0, 2} give "[0.5, 2.0]".
        boolean flag=false;
        ret+="% [";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            	if(flag==true)ret+=", ";
            ret +=""+ w[i];
            flag=true;
            }
        }
        ret+="]\n";
        
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            ret +="%"+predictors.get(i).toPrefixNotationPython()+"\n";
            }
        }
        ret+="% Evo model end\n";
        return ret;
    }
    
    
    public String printModelMatlabForm (String modelName, String fitName, double fitness)
    {
        return appendStats(printModelMatlabForm(modelName), modelName, fitName, fitness, getComplexity());
    }

    
    /**
     * Builds the same expanded sum as printModelMatlabFormUnstructured, without a name argument.
     */
    public String printModelMatlabForm ()
    {
        String ret ="";
        for (int i = 1; i <= SymbolicRegressionInstance.numOfVars ; i++)
        {
            ret+="x"+i+" = x(:,"+i+");\n";
        }
        ret+="\n";

        double [] w = getWeights();
        ret += "V = "+getIntercept()+" + ...\n";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            ret += w[i] + " * " + predictors.get(i).getInfixMatlab() + " + ...\n" ;
            }
        }
        ret += "0;\n";
        return ret;
    }
    
    
    /**
     * The null model name reaches only printModelPythonForm, which never reads its name parameter.
     */
    public String printModelMatlabForm (String fitName, double fitness)
    {
        return appendStats(printModelMatlabForm(), null, fitName, fitness, getComplexity());
    }
    
    

    /**
     * The tanh variants wrap each predictor in tanh(...) and leave the intercept outside.
     */
    public String printModelMatlabFormTanh(String name)
    {
        String ret ="";
        for (int i = 1; i <= SymbolicRegressionInstance.numOfVars ; i++)
        {
            ret+="x"+i+" = x(:,"+i+");\n";
        }
        ret+="\n";

        double [] w = getWeights();
        ret += "V = "+getIntercept()+" + ...\n";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            ret += w[i] + " * tanh(" + predictors.get(i).getInfixMatlab() + ") + ...\n" ;
            }
        }
        ret += "0;\n";
        return ret;
    }
    
    public String printModelMatlabFormTanh (String modelName, String fitName, double fitness)
    {
        return appendStats(printModelMatlabFormTanh(modelName), modelName, fitName, fitness, getComplexity());
    }
    

    public String printModelMatlabFormTanh()
    {
        String ret ="";
        for (int i = 1; i <= SymbolicRegressionInstance.numOfVars ; i++)
        {
            ret+="x"+i+" = x(:,"+i+");\n";
        }
        ret+="\n";

        double [] w = getWeights();
        ret += "V = "+getIntercept()+" + ...\n";
        for (int i = 0; i < predictors.size(); i++) {
            if (w[i]!=0) {
            ret += w[i] + " * tanh(" + predictors.get(i).getInfixMatlab() + ") + ...\n" ;
            }
        }
        ret += "0;\n";
        return ret;
    }

    public String printModelMatlabFormTanh (String fitName, double fitness)
    {
        return appendStats(printModelMatlabFormTanh(), null, fitName, fitness, getComplexity());
    }
    
    /**
     * Lists every predictor, including those whose weight is zero.
     */
    public String printPredictorsMatlabForm()
    {
        String ret = "";
        for (int i = 0; i < predictors.size(); i++)
        {
            ret += predictors.get(i).getInfixMatlab() + "\n";
        }
        return ret;
    }

    public String printPredictorsMatlabFormTanh()
    {
        String ret = "";
        for (int i = 0; i < predictors.size(); i++)
        {
            ret += "tanh("+predictors.get(i).getInfixMatlab() + ")\n";
        }
        return ret;
    }

    public String[] printPredictorsMatlabFormAsArray()
    {
        String[] ret = new String[predictors.size()];
        for (int i = 0; i < predictors.size(); i++)
        {
            String temp = predictors.get(i).getInfixMatlab();
            ret[i] = temp;
        }
        return ret;
    }
    
    /**
     * Returning the size (size of all trees) of the current regression model
     */
    public int getModelSize() {
        // Sums the tree sizes of the nonzero-weight predictors among the first numFeatures. Unlike
        // getComplexity, it bounds the loop by numFeatures rather than predictors.size().
        int res = 0;
        double[] w = getWeights();
        for (int i=0; i<numFeatures; i++) {
            if(w[i]!=0)  res += predictors.get(i).getTreeSize();
        }

        return res;
    }

    /**
     * Returning the expressional complexity (summed over all used trees) of the current regression model
     */
    public int getModelExpressionalComplexity() {
        // Uses the same filtering as getModelSize but sums each tree's pessimistic expressional
        // complexity.
        int res = 0;
        double[] w = getWeights();
        for (int i=0; i<numFeatures; i++)
        {            
            if(w[i]!=0)  res += predictors.get(i).getExpressionalComplexityPesimistic();
        }

        return res;
    }

    /**
     * Uses the same filtering as getModelSize, summing each tree's getEquivalentTreeComplexity.
     */
    public int getModelEquivalentTreeComplexity() {
        int res = 0;
        double[] w = getWeights();
        for (int i=0; i<numFeatures; i++)
        {            
            if(w[i]!=0)  res += predictors.get(i).getEquivalentTreeComplexity();
        }

        return res;
    }
    
    public int getComplexity()
    {
      // Starts at 1 and adds each used predictor's complexity plus 3; two used predictors of
      // complexity 4 and 6 give 1 + 7 + 9 = 17.
      int complexity=1;
      double[] w = getWeights();
      for (int i=0; i<predictors.size(); i++)
      {            
          if(w[i]!=0)  
        	  complexity += predictors.get(i).getComplexity()+3;
      }
      return complexity;
    }

    public String appendFitness (String str,String fitName, double fitness)
    {
        // Fitness and complexity are written on lines starting with % so they read as comments in
        // the Matlab output.
        return str + "\n% " + fitName + " = " + fitness + "\n";
    }

    public String appendComplexity (String str,int complexity)
    {
        return str + "\n% complexity = " + complexity + "\n";
    }
     

    public String appendPythonModel (String str, String modelName)
    {
    	String strPython = str + "\n\n";
    	strPython+=printModelPythonForm(modelName);
    	return strPython;
    }
    
    
    
    public String appendConfiguration (String str) 
    {
    	String strCon = str + "\n\n% Configuration:\n";
    	
    	// Each configuration line is appended as a % comment under the header.
    	List<String> configurationText = ConfigurationManager.getInstance().getConfigurationText();
    	
    	for (String line:configurationText)
    	{
    		strCon+="% "+line+"\n";
    	}
    	
    	return strCon;
    }
    
    public String appendStats (String str,String modelName, String fitName, double fitness, int complexity) 
    {
    	// The order is fitness, then complexity, then the Python block when enabled, with the
    	// configuration always last.
    	if (Main.parameters.getSaveModelsForPython())
    		return appendConfiguration(appendPythonModel(appendComplexity(appendFitness(str, fitName, fitness), complexity), modelName));
    	else
    		return appendConfiguration(appendComplexity(appendFitness(str, fitName, fitness), complexity));
    }
    
}
