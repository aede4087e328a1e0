/*
 * Supplies the secure agent's concrete rule containers and rules: createRuleSetImpl picks the set
 * or search tree that holds the rules of one RuleType, and createRuleImpl builds a single rule of
 * that type. Both map each supported type to one implementation and throw IllegalArgumentException
 * for anything else. The two TLS-related network types are recognised but get RuleSet.EMPTY and
 * Rule.UNSUPPORTED instead of working implementations.
 */
package valvirel.core.agent.secure;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.CSRFConfigRule;
import valvirel.core.jaf.CSRFConfigRuleSet;
import valvirel.core.jaf.CsrfStpRule;
import valvirel.core.jaf.CsrfStpRuleSet;
import valvirel.core.jaf.FileRule;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.HeaderRuleSet;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.NativeRule;
import valvirel.core.jaf.NetworkAcceptRule;
import valvirel.core.jaf.NetworkBindRule;
import valvirel.core.jaf.NetworkConnectRule;
import valvirel.core.jaf.NetworkServerbindRule;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.SessionRule;
import valvirel.core.jaf.SessionRuleSet;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.XSSHTMLRuleSet;
import valvirel.core.jaf.deserial.DeserialRule;
import valvirel.core.jaf.deserial.DeserialRuleSet;
import valvirel.core.jaf.dns.DNSLookupRule;
import valvirel.core.jaf.dns.DNSLookupRuleSet;
import valvirel.core.jaf.path.PathTraversalRule;
import valvirel.core.jaf.path.PathTraversalRuleSet;
import valvirel.core.jaf.redirect.RedirectRule;
import valvirel.core.jaf.redirect.RedirectRuleSet;
import valvirel.core.jaf.search.FileRuleTree;
import valvirel.core.jaf.search.NativeRuleTree;
import valvirel.core.jaf.search.NetworkRuleTree;
import valvirel.core.jaf.sql.SQLIRule;
import valvirel.core.jaf.sql.SQLIRuleSet;

/**
 * Defines the implementation for certain Secure Agent type rules.
 */
@Inaccessible
public class SecureAgentRuleFactory extends RuleFactory
{
  @Override
  protected RuleSet createRuleSetImpl(RuleType ruleType)
  {
    // Some types share one container class: all four bind, connect, serverbind and accept types go
    // into a NetworkRuleTree, while FILE_EXEC and FILE_NATIVE use different tree classes.
    switch (ruleType)
    {
      case FILE_EXEC:
        return new FileRuleTree();
        
      case NETWORK_BIND:
      case NETWORK_CONNECT:
      case NETWORK_SERVERBIND:
      case NETWORK_ACCEPT:
        return new NetworkRuleTree();
        
      case NETWORK_DNS:
        return new DNSLookupRuleSet();
        
      // Both TLS types get the shared empty set instead of a new container; this is the
      // counterpart of Rule.UNSUPPORTED in createRuleImpl.
      case NETWORK_TCPTOSSL:
      case NETWORK_TLSUPGRADE:
        return RuleSet.EMPTY;
        
      case SQLI_DATABASE:
        return new SQLIRuleSet();
        
      case FILE_NATIVE:
        return new NativeRuleTree();
        
      case XSS_HTML:
        return new XSSHTMLRuleSet();
        
      case CSRF_STP:
        return new CsrfStpRuleSet();
        
      case CSRF_STP_CONFIG:
        return new CSRFConfigRuleSet();
        
      case SESSION_PROTECT:
        return new SessionRuleSet();
        
      case PATH_TRAVERSAL:
        return new PathTraversalRuleSet();
        
      case HEADER_SERVLET:
        return new HeaderRuleSet();
        
      case REDIRECT_SERVLET:
        return new RedirectRuleSet();
        
      case DESERIAL_HARDEN:
        return new DeserialRuleSet();
        
      // Unlisted types fail at once, and the message names the rejected type.
      default:
        throw new IllegalArgumentException("Unsupported RuleType: " + ruleType);
    }
  }

  @Override
  protected Rule createRuleImpl(RuleType ruleType, String name, Action action, Rule parent, ArmrActionableRule actionableRule) throws InvalidRuleException
  {
    // Dispatch is by category first; only FILE, NETWORK and CSRF look at the exact type, while
    // every other category maps all of its types to one rule class.
    switch (ruleType.getCategory())
    {
      case FILE:
      {
        // Native rules take no RuleType argument; every other FILE type, such as FILE_EXEC,
        // becomes a FileRule that is given its type.
        if (ruleType.equals(RuleType.FILE_NATIVE))
        {
          return new NativeRule(name, action, parent, actionableRule);
        }
        else
        {
          return new FileRule(ruleType, name, action, parent, actionableRule);
        }
      }

      case NETWORK:
      {
        switch (ruleType)
        {
          case NETWORK_BIND:
            return new NetworkBindRule(name, action, parent, actionableRule);
          case NETWORK_CONNECT:
            return new NetworkConnectRule(name, action, parent, actionableRule);
          case NETWORK_SERVERBIND:
            return new NetworkServerbindRule(name, action, parent, actionableRule);
          case NETWORK_ACCEPT:
            return new NetworkAcceptRule(name, action, parent, actionableRule);
          // DNS rules are built without the parent rule, unlike the other network rules.
          case NETWORK_DNS:
            return new DNSLookupRule(name, action, actionableRule);
          case NETWORK_TCPTOSSL:
          case NETWORK_TLSUPGRADE:
            // A shared marker is returned instead of a real rule, matching RuleSet.EMPTY for these
            // types.
            return Rule.UNSUPPORTED;
          default:
            throw new IllegalArgumentException("Unsupported RuleType: " + ruleType);
        }
      }

      // None of the rules from here on receive a parent rule.
      case SQLI:
        return new SQLIRule(name, action, actionableRule);

      case XSS:
        return new XSSHTMLRule(name, action, actionableRule);

      case CSRF:
      {
        // The config rule is built from the name alone; its action and actionableRule are dropped.
        if (ruleType.equals(RuleType.CSRF_STP_CONFIG))
          return new CSRFConfigRule(name);
        else
          return new CsrfStpRule(name, action, actionableRule);
      }

      // Session rules take no action argument.
      case SESSION:
        return new SessionRule(name, actionableRule);

      case PATH:
        return new PathTraversalRule(name, action, actionableRule);
        
      case HEADER:
        return new HeaderRule(name, action, actionableRule);
        
      case REDIRECT:
        return new RedirectRule(name, action, actionableRule);
        
      case DESERIAL:
        return new DeserialRule(name, action, actionableRule);

      default:
        throw new IllegalArgumentException("Unsupported RuleType: " + ruleType);
    }
  }

}
