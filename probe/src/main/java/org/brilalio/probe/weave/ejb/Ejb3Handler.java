/*
 * When an EJB call is entered, decides from the type of the preceding instrumentation point
 * whether the current point becomes an output or a transaction definer. On exit, output calls are
 * reported as layer items. Proxy InvocationHandler targets are handled separately: they become
 * outputs only while the state is below a transaction, and they report the full signature of the
 * invoked Method.
 */
package org.brilalio.probe.weave.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;

/**
 * EJB instrumentation handler.
 * 
 */
public class Ejb3Handler extends BaseEventHandler
{
	public void onEntering( EventContext context )
	{
		InstrumentationPoint ip = context.getInstrumentationPoint();
		InstrumentationPoint previous = ip.getPrevious(), newPrevious;
		Object methodTarget = context.getMethodTarget( Object.class );
		
		// dynamic proxy invocation handlers
		if ( methodTarget instanceof InvocationHandler )
		{
			if ( ip.getState().belowTx() )
			{
				ip.makeDefineOutput();
			}

			return;
		}

		boolean ejbJaxWs = false;
		
		// A JAX-WS point for the same method just before this one is skipped, so the decision
		// looks at the point before it. ejbJaxWs records that this skip happened.
		if ( null != previous && previous.getMethod().equals( ip.getMethod() ) && previous.getType().equals( "JAX-WS" ) )
		{
			newPrevious = previous.getPrevious();
			ejbJaxWs = true;
		}
		else
		{
			newPrevious = previous;
		}
		
		// With no earlier point, the method returns without changing the point.
		if ( null == newPrevious )
		{
			return;
		}
		
		String previousType = newPrevious.getType();
		
		if ( previousType.equals( "RMI" ) )
		{
			// After an RMI point that defines the transaction, this point is made a transaction
			// definer. It is first made an output as well if isBeyondOutput holds.
			if ( newPrevious.isDefineTx() ) 
			{
				if ( ip.isBeyondOutput() )
					ip.makeDefineOutput();
					
				ip.makeDefineTx();
				
				return;
			}
		}
		else if ( previousType.equals( "Servlet" ) && ejbJaxWs )
		{
			// A Servlet in front of a skipped JAX-WS point leaves this point unchanged.
			return;
		}
		
		if ( ip.getState().belowTx() )
		{
			ip.makeDefineOutput( true );
		}
	}
	
	@Override
	protected void exitAsOutput( EventContext context )
	{
		Object methodTarget = context.getMethodTarget( Object.class );
		
		if ( methodTarget instanceof InvocationHandler )
		{
			// Parameter 1 is read as the java.lang.reflect.Method called through the proxy, and
			// its signature names the layer item.
			Method method = context.getMethodParam( 1, Method.class );
			
			InstrumentationPoint ip = context.getInstrumentationPoint();
			
			context.getProtocol().createOrUpdateLayerItem( ip.getStartTime(), "EJB", getMethodSignature( method ) ).addCall( context );
		}
		else
		{
			super.exitAsOutput( context );
		}
	}
	
	/**
	 * Joins the declaring class, the method name and the comma-separated parameter type names with
	 * no spaces, for example java.util.Map.put(java.lang.Object,java.lang.Object). Array types
	 * appear in Class.getName form.
	 */
	private static String getMethodSignature( Method method )
	{
		StringBuilder code = new StringBuilder();
		
		code.append( method.getDeclaringClass().getName() ).append( "." ).append( method.getName() ).append( "(" );
		Class<?>[] paramTypes = method.getParameterTypes();
		
		for ( int i=0; i<paramTypes.length; i++ )
		{
			if ( i > 0 )
			{
				code.append( "," );
			}
			
			code.append( paramTypes[ i ].getName() );
		}

		code.append( ")" );
		
		return code.toString();
	}

}
